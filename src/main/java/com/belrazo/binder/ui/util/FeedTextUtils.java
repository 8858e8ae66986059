package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import app.config.StringRes;
import app.core.AppContext;
import app.model.Comment;
import app.model.Feed;
import app.util.ChatCodeUtil;
import app.util.CommentTextUtils;
import app.util.DateFormatUtils;
import app.util.DateTimeUtils;
import app.util.UserNameUtil;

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
        // a to-do's changes: 602 changed, 604 assigned, 607 due date set, 608 completed, 609 reopened
        if (TextUtils.isEmpty(text)) {
            String actor = ChatCodeUtil.getFeedSubject(AppContext.getContext(), feed);
            long due = feed.getTodoDueDate();
            switch (feed.getType()) {
                case 602:
                    text = AppContext.formatString(StringRes.todo_changed_by, actor);
                    break;
                case 604:
                    text = AppContext.formatString(StringRes.todo_assignee_module_b, UserNameUtil.getPreferredName(feed.getAssignee()));
                    break;
                case 607:
                    text = due <= 0 ? AppContext.formatString(StringRes.todo_changed_by, actor) : DateTimeUtils.isToday(due)
                            ? AppContext.getString(StringRes.todo_due_today_module_b)
                            : AppContext.formatString(StringRes.todo_due_on_module_b, DateFormatUtils.formatDateOrTime(due, false));
                    break;
                case 608:
                    text = AppContext.getString(StringRes.todo_completed_module_b);
                    break;
                case 609:
                    text = AppContext.formatString(StringRes.todo_unstarted_by_module_b, actor);
                    break;
                default:
                    break;
            }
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
