package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

/** The blocking progress shown over a screen while a request runs, saying what it is doing. */
public final class ProgressDialogs {
    private static WeakReference<Dialog> current;

    private ProgressDialogs() {
    }

    public static void show(Context context, String message) {
        dismiss(context);
        if (context == null) {
            return;
        }
        Dialog dialog = new AlertDialog.Builder(context).setView(new ProgressBar(context)).setMessage(message)
                .setCancelable(false).create();
        dialog.show();
        current = new WeakReference<>(dialog);
    }

    public static void dismiss(Context context) {
        Dialog dialog = current != null ? current.get() : null;
        current = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
