package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/** Opens a web address outside the app: in a browser custom tab, else any app that views it. */
public final class BrowserUtils {
    private BrowserUtils() {
    }

    public static void openUrl(Context context, Uri uri) {
        openUri(context, uri);
    }

    public static void openUri(Context context, Uri uri) {
        try {
            CustomTabsIntent tabs = new CustomTabsIntent.Builder().build();
            if (!(context instanceof Activity)) {
                tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            tabs.launchUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
