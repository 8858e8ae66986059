package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

/** One blocking progress dialog at a time, shown over the screen while a request runs. */
public final class ProgressHelper {
    private static WeakReference<Dialog> current;

    private ProgressHelper() {
    }

    public static void show(Context context) {
        showLoading(context, false);
    }

    public static void showLoading(Context context, boolean cancelable) {
        hideLoading();
        if (context == null) return;
        ProgressBar bar = new ProgressBar(context);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        Dialog dialog = new AlertDialog.Builder(context).setView(bar).setCancelable(cancelable).create();
        dialog.show();
        current = new WeakReference<>(dialog);
    }

    public static void dismiss() {
        hideLoading();
    }

    public static void hideLoading() {
        Dialog dialog = current != null ? current.get() : null;
        current = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the window is already gone with its activity
            }
        }
    }

    public static boolean isShowing() {
        Dialog dialog = current != null ? current.get() : null;
        return dialog != null && dialog.isShowing();
    }
}
