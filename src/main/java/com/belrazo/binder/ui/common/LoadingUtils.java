package com.belrazo.binder.ui.common;

import android.app.Activity;

import base.BaseActivity;

/** Shows or hides the screen's busy indicator. */
public final class LoadingUtils {
    private LoadingUtils() {
    }

    public static void showLoading(Activity activity, boolean show) {
        if (!(activity instanceof BaseActivity)) return;
        if (show) ((BaseActivity) activity).showProgress();
        else ((BaseActivity) activity).hideProgress();
    }
}
