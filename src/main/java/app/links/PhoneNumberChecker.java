package app.links;

import android.net.Uri;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Checks phone numbers, and keeps the link (an invitation or meeting URL) the app was opened with
 * until it is handled.
 */
public final class PhoneNumberChecker {
    private static Uri link;

    private PhoneNumberChecker() {
    }

    /** Keeps the link; null forgets it (after sign-out). */
    public static synchronized void update(Uri newLink) {
        link = newLink;
    }

    /** Whether the screen was opened from a link (a VIEW intent with its address). */
    public static boolean isFromLink(android.content.Intent intent) {
        return intent != null && android.content.Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    public static synchronized Uri getLink() {
        return link;
    }

    /** Whether the text is a valid phone number: international, or of the device's country. */
    public static boolean isValid(String phone) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return phone != null && util.isValidNumber(util.parse(phone, Locale.getDefault().getCountry()));
        } catch (NumberParseException e) {
            return false;
        }
    }
}
