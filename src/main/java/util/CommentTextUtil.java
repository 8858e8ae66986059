package util;

import app.model.Comment;
import app.util.CommentTextUtils;

/** Text of a to-do's comment for copying: what the comment says, "" for none. */
public final class CommentTextUtil {
    private CommentTextUtil() {
    }

    public static String getCopyText(Comment comment) {
        return CommentTextUtils.getCommentText(comment);
    }
}
