package app.names;

import app.model.User;

/**
 * Names shown in the order a conversation's name format asks for. The format names the parts as
 * {first_name} and {last_name}: "{last_name}, {first_name}" shows "Lee, Ann".
 */
public final class NameFormatUtil {
    private NameFormatUtil() {
    }

    /**
     * The same user (same ids) whose name reads as the format says; the user itself when the
     * format names neither part or the user has no name.
     */
    public static User format(String format, User user) {
        if (user == null || format == null
                || (!format.contains("{first_name}") && !format.contains("{last_name}"))) {
            return user;
        }
        String first = user.getFirstName();
        String last = user.getLastName();
        if (first.isEmpty() && last.isEmpty()) {
            return user;
        }
        String name = format.replace("{first_name}", first).replace("{last_name}", last)
                .replaceAll("\\s+", " ").trim();
        // a separator left next to a missing part goes with it
        name = name.replaceAll("^[,;\\s]+|[,;\\s]+$", "");
        User named = new User();
        named.setBinderId(user.getObjectId());
        named.setItemId(user.getItemId());
        named.setSessionKey(user.getSessionKey());
        named.put("first_name", name);
        named.put("last_name", "");
        return named;
    }
}
