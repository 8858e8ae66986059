package app.text;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/** Null-safe string tests. */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    /** True when s is null or holds only whitespace. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    /** True when s is a dialable number: digits with at most a leading + and separators. */
    public static boolean isPhoneNumber(String s) {
        if (isBlank(s) || s.contains("@") || s.matches("(?s).*\\p{L}.*")) {
            return false;
        }
        String digits = PhoneNumberUtils.stripSeparators(s);
        return digits != null && digits.matches("\\+?[0-9]{3,}");
    }
}
