package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.core.AppContext;
import app.meet.ResultCallback;
import app.model.Comment;
import app.model.Feed;
import app.model.UserBinder;
import flow.FlowItem;
import model.BinderComment;

/** Turns conversations and their feeds into the profile's quick-link items. */
public final class FeedUtils {
    private FeedUtils() {
    }

    /** The cached subscription conversations whose item type is in typeMask, without a fetch. */
    public static List<FlowItem> getLocalItems(int typeMask) {
        List<FlowItem> items = new ArrayList<>();
        if ((typeMask & FlowItem.TYPE_CONVERSATION) == 0) {
            return items;
        }
        for (UserBinder b : AppContext.getInstance().getBinderManager().getBinders()) {
            if (b.isSubscription()) {
                items.add(new FlowItem(FlowItem.TYPE_CONVERSATION, b.getBoardId(), null, b.getName()));
            }
        }
        return items;
    }

    public static void fetchSubscriptionItems(ResultCallback<List<FlowItem>> callback) {
        AppContext.getInstance().getFeedManager().fetchSubscriptionFeeds(toItems(callback));
    }

    public static void fetchFlowItems(UserBinder binder, ResultCallback<List<FlowItem>> callback) {
        AppContext.getInstance().getFeedManager().fetchFeeds(binder, toItems(callback));
    }

    public static List<FlowItem> getFlowItems(Feed feed) {
        if (feed == null || feed.getObjectId() == null) {
            return Collections.emptyList();
        }
        List<FlowItem> items = new ArrayList<>();
        items.add(new FlowItem(FlowItem.TYPE_FEED, feed.getObjectId(), feed.getItemId(), null));
        return items;
    }

    /** Drops null items and repeats of the same conversation and feed, keeping the first. */
    public static void normalize(List<FlowItem> items) {
        if (items == null) {
            return;
        }
        Set<String> seen = new LinkedHashSet<>();
        items.removeIf(i -> i == null || !seen.add(i.getKey()));
    }

    private static ResultCallback<List<Feed>> toItems(ResultCallback<List<FlowItem>> callback) {
        return new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> feeds) {
                List<FlowItem> items = new ArrayList<>();
                for (Feed f : feeds) {
                    items.addAll(getFlowItems(f));
                }
                normalize(items);
                callback.onCompleted(items);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        };
    }

    /** The binder comment a comment feed carries, or null when it carries none. */
    public static BinderComment getComment(Feed feed) {
        Comment comment = feed.getBoardComment();
        return comment == null ? null : new BinderComment(feed.getObjectId(), comment.getId());
    }

    /** The text of a comment, "" for none. */
    public static String getText(Comment comment) {
        if (comment == null || comment.getText() == null) {
            return "";
        }
        return comment.getText();
    }

    /** Text to copy from a comment: its plain text, else its rich text. */
    public static String getCopyText(Comment comment) {
        String text = getText(comment);
        if (text.isEmpty() && comment != null && comment.getRichText() != null) {
            text = comment.getRichText();
        }
        return text;
    }

    /** A comment forwarded from another conversation (its text is not the author's own). */
    public static boolean isForwarded(Comment comment) {
        return comment != null && comment.getBoolean("is_forwarded");
    }
}
