package com.belrazo.binder.ui.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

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
}
