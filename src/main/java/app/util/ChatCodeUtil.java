package app.util;

import app.model.UserBinder;

/** Short codes shown for chats. */
public final class ChatCodeUtil {
    public static final int MODULE_A = 0, MODULE_B = 1, MODULE_C = 2;
    public static final int TYPE_TIMELINE = 0, TYPE_ASSIGNMENT = 1, TYPE_DETAIL_ACTIVITY = 2;

    private ChatCodeUtil() {
    }

    /** The chat's initials (first letters of the first two words of its title), upper case. */
    /** What a flow's row shows under its title: its description. */
    public static String getBinderSubtitle(UserBinder binder) {
        return binder == null ? "" : binder.getBoard().getDescription();
    }

    public static String generateCode(UserBinder chat) {
        StringBuilder code = new StringBuilder();
        for (String word : BinderUtil.getBinderDisplayTitle(chat).trim().split("\\s+")) {
            if (!word.isEmpty() && code.length() < 2) {
                code.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        return code.toString();
    }

    /** Who did what the feed tells, by the name the user prefers. */
    public static String getActorName(app.model.Feed feed) {
        app.model.BinderMember actor = feed.getActor2();
        return actor == null ? "" : UserNameUtil.getPreferredName(actor);
    }

    /** The names of the people the feed is about (those invited, added or removed). */
    public static java.util.List<String> getContactNames(app.model.Feed feed) {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<app.model.BinderMember> users = feed.getEffectedUsers();
        if (users != null) {
            for (app.model.BinderMember user : users) {
                names.add(UserNameUtil.getPreferredName(user));
            }
        }
        return names;
    }

    /** The first person the feed is about (who joined or left), or "" when none. */
    public static String getMemberName(app.model.Feed feed) {
        app.model.BinderMember user = feed.getFirstEffectedUser();
        return user == null ? "" : UserNameUtil.getPreferredName(user);
    }

    public static java.util.List<String> getMemberNames(app.model.Feed feed) {
        return getContactNames(feed);
    }

    /** The names of the people the feed is about, joined by ", ". */
    public static String getGroupName(app.model.Feed feed) {
        return android.text.TextUtils.join(", ", getContactNames(feed));
    }

    /** The status line of a status feed (type 200): its display status text, else its title. */
    public static String getStatusText(app.model.Feed feed) {
        String text = feed.getDisplayStatus().optString("text");
        return android.text.TextUtils.isEmpty(text) ? feed.getTitle() : text;
    }

    /** The sender line of a feed row: its actor's name. */
    public static String getFeedTitle(app.model.Feed feed) {
        return getActorName(feed);
    }

    /** The comment a comment feed (type 102) carries. */
    public static app.model.Comment getComment(app.model.Feed feed) {
        return feed.getBoardComment();
    }

    /** The comment a feed row shows: a page comment (260), a to-do comment (605) or the binder's. */
    public static app.model.Comment getFeedComment(app.model.Feed feed) {
        switch (feed.getType()) {
            case 260:
                return feed.getPageComment();
            case 605:
                return feed.getTodoComment();
            default:
                return feed.getBoardComment();
        }
    }

    /** Whether the feed is no older than the earliest sync time (0 means no limit). */
    public static boolean isAllowed(app.model.Feed feed, long earliestSyncTime) {
        return feed.getTimestamp() >= earliestSyncTime;
    }

    /** Only the user's own comment can be edited. */
    public static boolean canEdit(app.model.Feed feed) {
        return canDelete(feed) && getComment(feed) != null;
    }

    public static boolean canDelete(app.model.Feed feed) {
        app.model.BinderMember actor = feed.getActor2();
        return actor != null && actor.isMyself();
    }

    /** Whether feed is another feed about the signature that signatureCreated (type 1200) created. */
    public static boolean isRelated(app.model.Feed signatureCreated, app.model.Feed feed) {
        if (signatureCreated == null || feed == signatureCreated) {
            return false;
        }
        app.model.Binder2 a = signatureCreated.getSignatureReference(), b = feed.getSignatureReference();
        return a != null && b != null && a.getId().equals(b.getId());
    }

    public static boolean isSignatureCreatedFeed(app.model.Feed signatureCreated, app.model.Feed feed) {
        return isRelated(signatureCreated, feed);
    }

    /** Feed types the details list shows: comments, to-do, signature, transaction and meet feeds. */
    public static boolean isSupported(app.model.Feed feed) {
        return feed != null && app.action.FeedAdapter.getFeedViewType(feed) != 102
                || feed != null && (feed.getType() == 102 || feed.getType() == 260 || feed.getType() == 605);
    }

    public static boolean isSupportedFeed(app.model.Feed feed) {
        return isSupported(feed);
    }

    /**
     * Whether the signed-in user may act on the feed under a chat policy (app.chat.ChatConfig):
     * anyone, only the author, or nobody.
     */
    public static boolean hasPermission(app.model.Feed feed, int policy) {
        switch (policy) {
            case app.chat.ChatConfig.POLICY_ANYONE:
                return true;
            case app.chat.ChatConfig.POLICY_AUTHOR:
                return feed != null && canDelete(feed);
            default:
                return false;
        }
    }

    /** The type of the resource the feed carries (6 a snippet ...); 0 without one. */
    public static int getAttachmentType(app.model.Feed feed) {
        app.model.Attachment2 resource = feed.getResource();
        return resource == null ? 0 : resource.getType();
    }

    /**
     * An action assigned (feeds 1220 and 1232): who gave which kind of action to whom. The timeline
     * (TYPE_TIMELINE) adds the action's title; the detail activity speaks of "this" action.
     */
    public static String getAssignedActionFeedMsg(app.model.Feed feed, int type) {
        android.content.Context ctx = app.core.AppContext.getContext();
        app.model.Transaction txn = feed.getTransaction();
        String actor = feed.isSentFromMyself() ? ctx.getString(app.config.StringRes.You) : getActorName(feed);
        String kind = txn == null ? ctx.getString(app.config.StringRes.Transaction) : BinderActionUtil.getTransactionTypeName(txn, true);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (app.model.Transaction.TransactionStep step : txn == null ? feed.getSteps() : txn.getSteps()) {
            app.model.BinderMember m = step.getAssignee();
            if (m != null) names.add(m.isMyself() ? ctx.getString(app.config.StringRes.you) : UserNameUtil.getDisplayName(m));
        }
        String to = android.text.TextUtils.join(", ", names);
        switch (type) {
            case TYPE_TIMELINE:
                return ctx.getString(app.config.StringRes.feed_assigned_action_with_title, actor, kind, txn == null ? "" : txn.getTitle(), to);
            case TYPE_ASSIGNMENT:
                return ctx.getString(app.config.StringRes.feed_assigned_action, actor, kind, to);
            default:
                return ctx.getString(app.config.StringRes.feed_assigned_action_, actor, kind, to);
        }
    }

    /** The same text for a module (MODULE_A is the timeline's, MODULE_B the assignment list's, MODULE_C the detail's). */
    public static String formatChatCode(app.model.Feed feed, int module) {
        return getAssignedActionFeedMsg(feed, module);
    }

    /** Who made a workflow update (feed 1400): "You" or the actor's name. */
    public static String getFeedSubject(android.content.Context ctx, app.model.Feed feed) {
        return feed.isSentFromMyself() ? ctx.getString(app.config.StringRes.You) : getActorName(feed);
    }

    /** What the update says: its status text, else the feed's title. */
    public static String getFeedDetail(android.content.Context ctx, app.model.Feed feed) {
        return getStatusText(feed);
    }
}
