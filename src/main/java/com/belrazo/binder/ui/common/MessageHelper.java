package com.belrazo.binder.ui.common;

import android.content.Context;
import android.widget.Toast;

/** Short status messages. */
public final class MessageHelper {
    private MessageHelper() {
    }

    public static void showMessage(Context context, CharSequence message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
