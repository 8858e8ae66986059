package com.belrazo.binder.ui.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A plain message dialog with an OK button.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    public static AlertDialog show(Context context, String message) {
        if (context == null) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
