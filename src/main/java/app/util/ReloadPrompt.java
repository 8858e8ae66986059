package app.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.config.StringRes;
import app.meet.ResultCallback;
import util.ActivityTracker;

/**
 * Asks, over the screen in front, whether to load a conversation again after it failed to load:
 * the callback gets 1 for reload and 0 for cancel.
 */
public class ReloadPrompt {
    private AlertDialog dialog;

    public void show(ResultCallback<Integer> callback) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setMessage(StringRes.reload_binder_message)
                .setPositiveButton(StringRes.reload, (d, w) -> callback.onSuccess(1))
                .setNegativeButton(StringRes.cancel, (d, w) -> callback.onSuccess(0))
                .setCancelable(false)
                .show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
