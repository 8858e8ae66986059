package app.util;

import android.text.TextUtils;

import java.util.Locale;

import app.model.UserBinder;

/** Short codes of chats: the initials of a chat's title, for its text avatar. */
public final class ChatCodeUtil {
    private ChatCodeUtil() {
    }

    /** Up to two initials of the chat's title ("Design Review" gives "DR"); "" when it has none. */
    public static String generateCode(UserBinder chat) {
        String title = BinderUtil.getBinderDisplayTitle(chat);
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        StringBuilder code = new StringBuilder();
        for (String word : title.trim().split("\\s+")) {
            if (!word.isEmpty() && Character.isLetterOrDigit(word.codePointAt(0))) {
                code.appendCodePoint(word.codePointAt(0));
                if (code.length() >= 2) break;
            }
        }
        return code.toString().toUpperCase(Locale.getDefault());
    }
}
