package app.links;

import android.content.Context;
import android.content.DialogInterface;

import app.config.StringRes;
import dialog.AlertDialogBuilder;

/** Standard error alerts. */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** "Something went wrong" with an OK button; onOk hears the button (may be null). */
    public static void showGeneralError(Context context, DialogInterface.OnClickListener onOk) {
        new AlertDialogBuilder(context)
                .setTitle(StringRes.dlg_error_title)
                .setMessage(StringRes.dlg_general_error)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /** The request failed for want of a connection. */
    public static void showConnectionError(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(StringRes.dlg_error_title)
                .setMessage(StringRes.dlg_connection_error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
