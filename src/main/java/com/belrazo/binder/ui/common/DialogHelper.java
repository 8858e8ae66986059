package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;
import app.config.StringRes;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Short messages shown over the current screen. */
public final class DialogHelper {
    private DialogHelper() {
    }

    /** Shows message briefly; an empty message shows nothing. */
    public static void showMessage(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells the person the network is gone: a dialog (closing the screen when finish is set), or
     * nothing once the screen is going away.
     */
    public static void showNetworkError(Activity activity, boolean finish) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(StringRes.network_unavailable_title)
                .setMessage(StringRes.network_unavailable_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (finish) activity.finish();
                })
                .show();
    }
}
