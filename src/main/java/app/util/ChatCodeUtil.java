package app.util;

import app.model.UserBinder;

/** Short codes shown for chats. */
public final class ChatCodeUtil {
    private ChatCodeUtil() {
    }

    /** The chat's initials (first letters of the first two words of its title), upper case. */
    public static String generateCode(UserBinder chat) {
        StringBuilder code = new StringBuilder();
        for (String word : BinderUtil.getBinderDisplayTitle(chat).trim().split("\\s+")) {
            if (!word.isEmpty() && code.length() < 2) {
                code.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        return code.toString();
    }
}
