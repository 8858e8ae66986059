package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

/** The one blocking progress indicator an activity shows while it waits (a web clip being saved ...). */
public final class ChatListAdapter {
    private static WeakReference<AlertDialog> shown = new WeakReference<>(null);
    private static WeakReference<Activity> owner = new WeakReference<>(null);

    private ChatListAdapter() {
    }

    public static void showProgress(Activity activity) {
        hideProgress();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(new ProgressBar(activity)).setCancelable(false).create();
        dialog.show();
        shown = new WeakReference<>(dialog);
        owner = new WeakReference<>(activity);
    }

    public static void hideProgress() {
        AlertDialog dialog = shown.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        shown = new WeakReference<>(null);
        owner = new WeakReference<>(null);
    }

    /** A wait that ended in an error someone else reports: the indicator goes. */
    public static void handleError() {
        hideProgress();
    }

    /** Drops the indicator of an activity that goes away. */
    public static void unregister(Activity activity) {
        if (owner.get() == activity) {
            hideProgress();
        }
    }
}
