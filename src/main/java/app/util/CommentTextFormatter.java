package app.util;

import android.text.TextUtils;

import app.model.Comment;

/** The text a comment row shows: the comment's rich text (BBCode) when it has one, else its plain text. */
public final class CommentTextFormatter {
    private CommentTextFormatter() {
    }

    public static String format(Comment comment) {
        if (comment == null) {
            return "";
        }
        String rich = comment.getRichText();
        if (!TextUtils.isEmpty(rich)) {
            return rich;
        }
        String text = comment.getText();
        return text == null ? "" : text;
    }
}
