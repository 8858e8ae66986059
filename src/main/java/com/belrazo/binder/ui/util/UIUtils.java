package com.belrazo.binder.ui.util;

import android.app.Dialog;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import base.ApplicationProvider;

/**
 * Toasts, and the dialogs screens register so they can all be closed at once (on logout).
 */
public final class UIUtils {
    private static final List<WeakReference<Dialog>> DIALOGS = new ArrayList<>();

    private UIUtils() {
    }

    public static void showToast(String text) {
        Toast.makeText(ApplicationProvider.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** Keeps the dialog so dismissAll closes it. */
    public static void register(Dialog dialog) {
        DIALOGS.add(new WeakReference<>(dialog));
    }

    /** Dismisses every registered dialog still showing. */
    public static void dismissAll() {
        for (WeakReference<Dialog> ref : new ArrayList<>(DIALOGS)) {
            Dialog d = ref.get();
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        }
        DIALOGS.clear();
    }
}
