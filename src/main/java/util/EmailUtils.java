package util;

import android.text.TextUtils;
import android.util.Patterns;

/** Checks of email addresses typed on the sign-in screens. */
public final class EmailUtils {
    private EmailUtils() {
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
