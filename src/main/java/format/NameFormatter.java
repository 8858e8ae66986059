package format;

import app.model.User;
import app.util.UserNameUtil;
import java.util.Locale;

/** Initials of a name, for text avatars. */
public final class NameFormatter {
    private NameFormatter() {
    }

    /** The first letters of the first and last words, upper case: "Ann Marie Lee" gives "AL". */
    public static String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        StringBuilder out = new StringBuilder().appendCodePoint(words[0].codePointAt(0));
        if (words.length > 1) {
            out.appendCodePoint(words[words.length - 1].codePointAt(0));
        }
        return out.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * The name to show: "first last" when either is set, else the unique id, else the name the
     * user goes under.
     */
    public static String format(String firstName, String lastName, String uniqueId, String name) {
        String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (!full.isEmpty()) return full;
        if (uniqueId != null && !uniqueId.isEmpty()) return uniqueId;
        return name == null ? "" : name;
    }

    public static String format(User user) {
        return getPlainName(user);
    }

    public static String getPlainName(User user) {
        return UserNameUtil.getPlainName(user);
    }
}
