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

    /** Who did what the feed tells, by the name the user prefers. */
    public static String getActorName(app.model.Feed feed) {
        app.model.BinderMember actor = feed.getActor2();
        return actor == null ? "" : UserNameUtil.getPreferredName(actor);
    }

    /** The names of the people the feed is about (those invited, added or removed). */
    public static java.util.List<String> getContactNames(app.model.Feed feed) {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<app.model.BinderMember> users = feed.getEffectedUsers();
        if (users != null) {
            for (app.model.BinderMember user : users) {
                names.add(UserNameUtil.getPreferredName(user));
            }
        }
        return names;
    }
}
