package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * One modal spinner at a time over an activity, while a request runs. show puts it up (replacing
 * any other), hide takes down whichever is showing, dismiss only the one belonging to an activity.
 */
public final class LoadingDialog {

    private static Dialog current;
    private static Activity owner;

    private LoadingDialog() {
    }

    public static void show(Activity activity) {
        hide();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        FrameLayout frame = new FrameLayout(activity);
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(frame);
        dialog.setCancelable(false);
        dialog.show();
        current = dialog;
        owner = activity;
    }

    public static boolean isShowing() {
        return current != null && current.isShowing();
    }

    public static void hide() {
        if (current != null) {
            if (current.isShowing()) {
                current.dismiss();
            }
            current = null;
            owner = null;
        }
    }

    public static void dismiss(Activity activity) {
        if (activity != null && activity == owner) {
            hide();
        }
    }
}
