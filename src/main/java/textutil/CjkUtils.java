package textutil;

/**
 * Tells CJK (Chinese, Japanese, Korean) characters apart, for name ordering.
 */
public final class CjkUtils {
    private CjkUtils() {
    }

    public static boolean isCjk(char c) {
        Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
        return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || b == Character.UnicodeBlock.HIRAGANA
                || b == Character.UnicodeBlock.KATAKANA
                || b == Character.UnicodeBlock.HANGUL_SYLLABLES
                || b == Character.UnicodeBlock.HANGUL_JAMO
                || b == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO;
    }

    public static boolean containsCjk(CharSequence s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            if (isCjk(s.charAt(i))) return true;
        }
        return false;
    }

    /**
     * A display name from the parts: "first last" (or "lastfirst" for CJK names), else the
     * fallback name, else the email, else the phone number.
     */
    public static String buildName(String first, String last, String email, String phone, String fallback) {
        first = first == null ? "" : first.trim();
        last = last == null ? "" : last.trim();
        if (!first.isEmpty() || !last.isEmpty()) {
            if (containsCjk(first) || containsCjk(last)) {
                return last + first;
            }
            return (first + " " + last).trim();
        }
        if (fallback != null && !fallback.isEmpty()) return fallback;
        if (email != null && !email.isEmpty()) return email;
        return phone == null ? "" : phone;
    }
}
