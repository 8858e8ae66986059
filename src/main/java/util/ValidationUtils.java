package util;

/** Checks of what is typed on the sign-up screens. */
public final class ValidationUtils {
    private ValidationUtils() {
    }

    public static boolean isEmail(CharSequence text) {
        return text != null && EmailUtils.isValidEmail(text.toString().trim());
    }
}
