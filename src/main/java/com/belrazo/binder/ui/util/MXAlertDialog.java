package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

import dialog.AlertDialogBuilder;

/**
 * One-call alerts and confirmations. The callback given with a dialog hears its outcome: the
 * positive button (onButtonClicked, onPositiveClick, onConfirm), the negative one (onCancel) and
 * its dismissal however it closed (onDismissed, onClosed, onDismiss). A dialog asked for from a
 * non-activity context is shown on the top activity; with none, the message is logged and the
 * callback told it was dismissed. dismiss(callback) closes the dialog shown with that callback.
 */
public final class MXAlertDialog extends Activity {

    private static final String TAG = "MXAlertDialog";

    public interface ButtonListener {
        void onButtonClicked();
    }

    public interface AlertCallback {
        default void onPositiveClick() {
        }

        default void onClosed() {
        }
    }

    public interface Callback {
        default void onConfirm() {
        }

        default void onCancel() {
        }

        default void onDismissed() {
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface ConfirmCallback {
        void onConfirm();

        default void onDismiss() {
        }
    }

    public interface DismissCallback {
        void onDismiss();
    }

    public interface AlertListener {
        void onDismiss();
    }

    private static final Map<Object, AlertDialog> SHOWN = new WeakHashMap<>();

    private MXAlertDialog() {
    }

    private static void onPositive(Object cb) {
        if (cb instanceof ButtonListener) {
            ((ButtonListener) cb).onButtonClicked();
        } else if (cb instanceof AlertCallback) {
            ((AlertCallback) cb).onPositiveClick();
        } else if (cb instanceof Callback) {
            ((Callback) cb).onConfirm();
        } else if (cb instanceof ConfirmListener) {
            ((ConfirmListener) cb).onConfirm();
        } else if (cb instanceof ConfirmCallback) {
            ((ConfirmCallback) cb).onConfirm();
        }
    }

    private static void onNegative(Object cb) {
        if (cb instanceof Callback) {
            ((Callback) cb).onCancel();
        }
    }

    private static void onDismissed(Object cb) {
        if (cb instanceof Callback) {
            ((Callback) cb).onDismissed();
        } else if (cb instanceof AlertCallback) {
            ((AlertCallback) cb).onClosed();
        } else if (cb instanceof DismissCallback) {
            ((DismissCallback) cb).onDismiss();
        } else if (cb instanceof AlertListener) {
            ((AlertListener) cb).onDismiss();
        } else if (cb instanceof ConfirmCallback) {
            ((ConfirmCallback) cb).onDismiss();
        }
    }

    /**
     * Shows a dialog with title and message (either may be empty), a positive button (0: OK) and
     * a negative one when negativeRes isn't 0.
     */
    public static AlertDialog show(Context context, CharSequence title, CharSequence message, int positiveRes,
                                   int negativeRes, Object callback) {
        Activity activity = ActivityNavigator.asActivity(context);
        if (activity == null || activity.isFinishing()) {
            activity = ActivityNavigator.getInstance().getTopActivity();
        }
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "show: no activity for \"{}\" / \"{}\"", title, message);
            onDismissed(callback);
            return null;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(positiveRes != 0 ? positiveRes : android.R.string.ok,
                (DialogInterface d, int which) -> onPositive(callback));
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, (DialogInterface d, int which) -> onNegative(callback));
        }
        builder.setOnDismissListener(d -> {
            if (callback != null) {
                SHOWN.remove(callback);
            }
            onDismissed(callback);
        });
        AlertDialog dialog = builder.show();
        if (callback != null) {
            SHOWN.put(callback, dialog);
        }
        return dialog;
    }

    public static AlertDialog show(Context context, CharSequence message, Object callback) {
        return show(context, null, message, 0, 0, callback);
    }

    public static AlertDialog showAlert(Context context, CharSequence message, Object callback) {
        return show(context, null, message, 0, 0, callback);
    }

    public static AlertDialog showAlert(Context context, CharSequence title, CharSequence message, int buttonRes,
                                        Object callback) {
        return show(context, title, message, buttonRes, 0, callback);
    }

    public static AlertDialog showAlertDialog(Context context, CharSequence title, CharSequence message, int buttonRes,
                                              Object callback) {
        return show(context, title, message, buttonRes, 0, callback);
    }

    public static AlertDialog showAlertWithButton(Context context, CharSequence title, CharSequence message, int buttonRes,
                                                  Object callback) {
        return show(context, title, message, buttonRes, 0, callback);
    }

    public static AlertDialog showMessage(Context context, CharSequence message, Object callback) {
        return show(context, null, message, 0, 0, callback);
    }

    public static AlertDialog showMessage(Context context, CharSequence message) {
        return show(context, null, message, 0, 0, null);
    }

    /** message with confirmRes and Cancel: onConfirm or onCancel, then onDismissed. */
    public static AlertDialog showConfirm(Context context, CharSequence message, int confirmRes, Object callback) {
        return show(context, null, message, confirmRes, android.R.string.cancel, callback);
    }

    public static AlertDialog showConfirm(Context context, CharSequence title, CharSequence message, int confirmRes,
                                          Object callback) {
        return show(context, title, message, confirmRes, android.R.string.cancel, callback);
    }

    public static AlertDialog showConfirmDialog(Context context, CharSequence title, CharSequence message, int confirmRes,
                                                Object callback) {
        return show(context, title, message, confirmRes, android.R.string.cancel, callback);
    }

    public static AlertDialog showConfirm(Context context, CharSequence title, CharSequence message, int confirmRes,
                                          int cancelRes, Object callback) {
        return show(context, title, message, confirmRes, cancelRes, callback);
    }

    /** Closes the dialog shown with callback, if still showing. */
    public static void dismiss(Object callback) {
        AlertDialog dialog = callback == null ? null : SHOWN.remove(callback);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void dismissAlert(Object callback) {
        dismiss(callback);
    }
}
