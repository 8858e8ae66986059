package app.util;

import android.text.TextUtils;

import app.model.Comment;

/** The words of a chat comment, for showing and for editing. */
public final class CommentUtil {
    private CommentUtil() {
    }

    /** The comment's text; a comment sent only as rich text gives that text without its markup. */
    public static String getText(Comment comment) {
        if (comment == null) {
            return "";
        }
        String text = comment.getText();
        return TextUtils.isEmpty(text) ? toPlainText(comment) : text;
    }

    /** The comment as plain words: the rich text with its [tag] markup taken out, else the text. */
    public static String toPlainText(Comment comment) {
        if (comment == null) {
            return "";
        }
        String rich = comment.getRichText();
        if (TextUtils.isEmpty(rich)) {
            return comment.getText() == null ? "" : comment.getText().trim();
        }
        return rich.replaceAll("\\[/?[A-Za-z*]+(=[^\\]]*)?\\]", "").trim();
    }
}
