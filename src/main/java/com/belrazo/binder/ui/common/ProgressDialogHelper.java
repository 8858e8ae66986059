package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belrazo.binder.ui.util.ActivityNavigator;

/**
 * One app-wide blocking progress dialog: shown on the activity of the given context (or the top
 * one), replaced by the next show, closed by hideProgress/dismiss. A cancelable one tells its
 * cancel listener when the user backs out.
 */
public final class ProgressDialogHelper {

    private static ProgressDialog dialog;

    private ProgressDialogHelper() {
    }

    public static synchronized void showProgress(Context context, boolean cancelable,
                                                 DialogInterface.OnCancelListener onCancel) {
        hideProgress();
        Activity activity = ActivityNavigator.asActivity(context);
        if (activity == null) {
            activity = ActivityNavigator.getInstance().getTopActivity();
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(onCancel);
        dialog.show();
    }

    public static void showProgress(Context context, boolean cancelable) {
        showProgress(context, cancelable, null);
    }

    public static void show(Context context, boolean cancelable) {
        showProgress(context, cancelable, null);
    }

    public static void show(Context context) {
        showProgress(context, false, null);
    }

    public static synchronized boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static synchronized void hideProgress() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The activity's window is already gone.
                }
            }
            dialog = null;
        }
    }

    public static void dismiss() {
        hideProgress();
    }

    public static void show(Context context, boolean cancelable, Runnable onCancel) {
        showProgress(context, cancelable, d -> onCancel.run());
    }
}
