package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import app.config.StringRes;
import app.core.AppContext;
import app.model.Comment;
import app.model.Feed;
import app.util.ChatCodeUtil;
import app.util.CommentTextUtils;

/** The text a feed row shows: what was said (a comment's text) or what happened (its status line). */
public final class FeedTextUtils {
    private FeedTextUtils() {
    }

    /** The comment the feed carries (on the conversation, a to-do or a page), or null. */
    public static Comment getFeedComment(Feed feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getBoardComment() != null) {
            return feed.getBoardComment();
        }
        if (feed.getTodoComment() != null) {
            return feed.getTodoComment();
        }
        return feed.getPageComment();
    }

    /** The comment's text, else the feed's status line; "" for none. */
    public static String getFeedText(Feed feed) {
        if (feed == null) {
            return "";
        }
        String text = CommentTextUtils.getCommentText(getFeedComment(feed));
        if (TextUtils.isEmpty(text)) {
            text = ChatCodeUtil.getStatusText(feed);
        }
        // a to-do's created event (240) reads as the chat tells it (ChatPresenterImpl.buildSpannableText)
        if (TextUtils.isEmpty(text) && feed.getType() == 240) {
            text = feed.getTodoCount() > 1 ? AppContext.formatString(StringRes.feed_todos_created, feed.getTodoCount())
                    : AppContext.getString(StringRes.feed_todo_created);
        }
        return text == null ? "" : text;
    }

    /** "Actor: text", or the text alone when the actor is unknown; "" when there is no text. */
    public static String getFeedSummary(Feed feed) {
        String text = getFeedText(feed);
        String actor = feed == null ? "" : ChatCodeUtil.getActorName(feed);
        return TextUtils.isEmpty(actor) || TextUtils.isEmpty(text) ? text : actor + ": " + text;
    }
}
