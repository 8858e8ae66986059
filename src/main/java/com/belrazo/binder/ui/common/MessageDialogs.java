package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Plain message dialogs that a screen can dismiss all at once when it goes away. */
public final class MessageDialogs {
    private static final List<Dialog> SHOWN = new ArrayList<>();

    private MessageDialogs() {
    }

    /** Shows the message with an OK button over the activity. */
    public static void showMessage(Activity activity, CharSequence message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOwnerActivity(activity);
        dialog.setOnDismissListener(d -> SHOWN.remove(dialog));
        SHOWN.add(dialog);
        dialog.show();
    }

    /** Dismisses every message dialog shown over the activity. */
    public static void dismissAll(Activity activity) {
        for (Iterator<Dialog> it = new ArrayList<>(SHOWN).iterator(); it.hasNext(); ) {
            Dialog d = it.next();
            if (activity == null || d.getOwnerActivity() == null || d.getOwnerActivity() == activity
                    || d.getContext() == activity) {
                d.dismiss();
                SHOWN.remove(d);
            }
        }
    }
}
