package util;

import app.model.Comment;

/** A message's text as a chat row shows it (the same text as a list row: MessageFormatter). */
public final class MessageTextFormatter {
    private MessageTextFormatter() {
    }

    public static String format(Comment comment) {
        return MessageFormatter.format(comment);
    }
}
