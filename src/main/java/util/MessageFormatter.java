package util;

import android.text.TextUtils;

import app.model.Comment;

/** A message's text as a list row shows it: its text, trimmed, or "" for a message without text. */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    public static String format(Comment comment) {
        String text = comment == null ? null : comment.getText();
        return TextUtils.isEmpty(text) ? "" : text.trim();
    }
}
