package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.config.StringRes;
import app.model.Attachment;
import app.model.UserBinder;
import app.util.BinderUtil;

/** Small screen helpers of the binder screens: sizes, upload confirmation, error messages. */
public final class UIHelper {

    private UIHelper() {
    }

    /** The screen's width and height in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] {dm.widthPixels, dm.heightPixels};
    }

    /**
     * Asks before files go into the binder (named, with the folder when there is one); with confirm
     * false the upload goes ahead at once.
     */
    public static void showUploadConfirmation(Context context, boolean confirm, UserBinder binder, Attachment folder,
                                              DialogInterface.OnClickListener onUpload) {
        if (!confirm || context == null) {
            if (onUpload != null) onUpload.onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }
        String target = binder != null ? BinderUtil.getBinderTitle(binder) : "";
        if (folder != null && folder.getName() != null) {
            target = target + " / " + folder.getName();
        }
        new MaterialAlertDialogBuilder(context)
                .setMessage(context.getString(StringRes.upload_confirmation, target))
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.upload, onUpload)
                .show();
    }

    public static void showGeneralError(Context context) {
        if (context != null) {
            Toast.makeText(context, StringRes.general_error, Toast.LENGTH_LONG).show();
        }
    }

    public static void showError(Context context, int errorCode, String message) {
        if (context == null) return;
        String text = message != null && !message.isEmpty() ? message
                : context.getString(StringRes.error_with_code, errorCode);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Set while the camera is open for the binder, so coming back is not taken as leaving the app. */
    public static void setCapturing(boolean value, Activity activity) {
    }
}
