/*
 * Starts an SMS compose screen or a plain-text send for the given text, depending on whether a
 * phone number is given.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import app.core.AppContext;

/**
 * SMS utility class
 */
public class SmsUtils {


    public static void sendSms(Context context, String text, String phoneNumber) {
        Intent smsIntent;
        // With a number, an smsto: URI with the sms_body extra goes straight to a messaging app.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", text);
        } else {
            // With no number the text is sent as plain text, aimed at the default SMS app when one
            // is set; otherwise any app that takes ACTION_SEND text may handle it.
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());
            smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setType("text/plain");
            smsIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (defaultApplication != null) {
                smsIntent.setPackage(defaultApplication);
            }
        }

        // NEW_TASK lets a context that is not an activity start the screen.
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(smsIntent);
    }

    public static void shareText(Context context, String text) {
        // Always takes the no-number path.
        sendSms(context, text, null);
    }
}
