package app.util;

import android.content.Context;
import android.text.TextUtils;
import app.action.FeedAdapter;
import app.chat.ChatConfig;
import app.config.StringRes;
import app.core.AppContext;
import app.model.Attachment2;
import app.model.Binder2;
import app.model.BinderMember;
import app.model.Comment;
import app.model.Feed;
import app.model.Transaction;
import app.model.UserBinder;
import java.util.ArrayList;
import java.util.List;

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
    public static String getActorName(Feed feed) {
        BinderMember actor = feed.getActor2();
        return actor == null ? "" : UserNameUtil.getPreferredName(actor);
    }

    /** The names of the people the feed is about (those invited, added or removed). */
    public static List<String> getContactNames(Feed feed) {
        List<String> names = new ArrayList<>();
        List<BinderMember> users = feed.getEffectedUsers();
        if (users != null) {
            for (BinderMember user : users) {
                names.add(UserNameUtil.getPreferredName(user));
            }
        }
        return names;
    }

    /** The first person the feed is about (who joined or left), or "" when none. */
    public static String getMemberName(Feed feed) {
        BinderMember user = feed.getFirstEffectedUser();
        return user == null ? "" : UserNameUtil.getPreferredName(user);
    }

    public static List<String> getMemberNames(Feed feed) {
        return getContactNames(feed);
    }

    /** The names of the people the feed is about, joined by ", ". */
    public static String getGroupName(Feed feed) {
        return TextUtils.join(", ", getContactNames(feed));
    }

    /** The status line of a status feed (type 200): its display status text, else its title. */
    public static String getStatusText(Feed feed) {
        String text = feed.getDisplayStatus().optString("text");
        return TextUtils.isEmpty(text) ? feed.getTitle() : text;
    }

    /** The sender line of a feed row: its actor's name. */
    public static String getFeedTitle(Feed feed) {
        return getActorName(feed);
    }

    /** The comment a comment feed (type 102) carries. */
    public static Comment getComment(Feed feed) {
        return feed.getBoardComment();
    }

    /** The comment a feed row shows: a page comment (260), a to-do comment (605) or the binder's. */
    public static Comment getFeedComment(Feed feed) {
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
    public static boolean isAllowed(Feed feed, long earliestSyncTime) {
        return feed.getTimestamp() >= earliestSyncTime;
    }

    /** Only the user's own comment can be edited. */
    public static boolean canEdit(Feed feed) {
        return canDelete(feed) && getComment(feed) != null;
    }

    public static boolean canDelete(Feed feed) {
        BinderMember actor = feed.getActor2();
        return actor != null && actor.isMyself();
    }

    /** Whether feed is another feed about the signature that signatureCreated (type 1200) created. */
    public static boolean isRelated(Feed signatureCreated, Feed feed) {
        if (signatureCreated == null || feed == signatureCreated) {
            return false;
        }
        Binder2 a = signatureCreated.getSignatureReference(), b = feed.getSignatureReference();
        return a != null && b != null && a.getId().equals(b.getId());
    }

    public static boolean isSignatureCreatedFeed(Feed signatureCreated, Feed feed) {
        return isRelated(signatureCreated, feed);
    }

    /** Feed types the details list shows: comments, to-do, signature, transaction and meet feeds. */
    public static boolean isSupported(Feed feed) {
        return feed != null && FeedAdapter.getFeedViewType(feed) != 102
                || feed != null && (feed.getType() == 102 || feed.getType() == 260 || feed.getType() == 605);
    }

    public static boolean isSupportedFeed(Feed feed) {
        return isSupported(feed);
    }

    /**
     * Whether the signed-in user may act on the feed under a chat policy (app.chat.ChatConfig):
     * anyone, only the author, or nobody.
     */
    public static boolean hasPermission(Feed feed, int policy) {
        switch (policy) {
            case ChatConfig.POLICY_ANYONE:
                return true;
            case ChatConfig.POLICY_AUTHOR:
                return feed != null && canDelete(feed);
            default:
                return false;
        }
    }

    /** The type of the resource the feed carries (6 a snippet ...); 0 without one. */
    public static int getAttachmentType(Feed feed) {
        Attachment2 resource = feed.getResource();
        return resource == null ? 0 : resource.getType();
    }

    /**
     * An action assigned (feeds 1220 and 1232): who gave which kind of action to whom. The timeline
     * (TYPE_TIMELINE) adds the action's title; the detail activity speaks of "this" action.
     */
    public static String getAssignedActionFeedMsg(Feed feed, int type) {
        Context ctx = AppContext.getContext();
        Transaction txn = feed.getTransaction();
        String actor = feed.isSentFromMyself() ? ctx.getString(StringRes.You) : getActorName(feed);
        String kind = txn == null ? ctx.getString(StringRes.Transaction) : BinderActionUtil.getTransactionTypeName(txn, true);
        List<String> names = new ArrayList<>();
        for (Transaction.TransactionStep step : txn == null ? feed.getSteps() : txn.getSteps()) {
            BinderMember m = step.getAssignee();
            if (m != null) names.add(m.isMyself() ? ctx.getString(StringRes.you) : UserNameUtil.getDisplayName(m));
        }
        String to = TextUtils.join(", ", names);
        switch (type) {
            case TYPE_TIMELINE:
                return ctx.getString(StringRes.feed_assigned_action_with_title, actor, kind, txn == null ? "" : txn.getTitle(), to);
            case TYPE_ASSIGNMENT:
                return ctx.getString(StringRes.feed_assigned_action, actor, kind, to);
            default:
                return ctx.getString(StringRes.feed_assigned_action_, actor, kind, to);
        }
    }

    /** The same text for a module (MODULE_A is the timeline's, MODULE_B the assignment list's, MODULE_C the detail's). */
    public static String formatChatCode(Feed feed, int module) {
        return getAssignedActionFeedMsg(feed, module);
    }

    /** Who made a workflow update (feed 1400): "You" or the actor's name. */
    public static String getFeedSubject(Context ctx, Feed feed) {
        return feed.isSentFromMyself() ? ctx.getString(StringRes.You) : getActorName(feed);
    }

    /** What the update says: its status text, else the feed's title. */
    public static String getFeedDetail(Context ctx, Feed feed) {
        return getStatusText(feed);
    }
}
