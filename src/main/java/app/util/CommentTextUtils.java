package app.util;

import android.text.Html;
import android.text.TextUtils;

import app.model.Comment;

/** The text of a comment as rows show it: its plain text, else its rich text without markup. */
public final class CommentTextUtils {
    private CommentTextUtils() {
    }

    public static String getCommentText(Comment comment) {
        if (comment == null) {
            return "";
        }
        String text = comment.getText();
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        String rich = comment.getRichText();
        if (TextUtils.isEmpty(rich)) {
            return "";
        }
        return Html.fromHtml(rich, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
