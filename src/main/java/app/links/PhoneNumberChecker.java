package app.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import app.config.StringRes;
import app.core.AppContext;
import com.belrazo.binder.ui.util.ActivityNavigator;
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
    public static boolean isFromLink(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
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

    /** Tells the user a feature (a module that could not be installed) is not available here. */
    public static void showUnavailableDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringRes.unavailable_title)
                .setMessage(StringRes.msg_not_available_on_mobile)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Opens the portal's privacy policy page. */
    public static void openPrivacy(Context context) {
        ActivityNavigator.openUrl(context, AppContext.getConfig().getPrivacyUrl());
    }

    /** Opens the portal's terms of service page. */
    public static void openTerms(Context context) {
        ActivityNavigator.openUrl(context, AppContext.getConfig().getTermsUrl());
    }
}
