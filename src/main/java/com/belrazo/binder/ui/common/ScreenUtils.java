package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Screen-wide helpers: a spinner over the whole window while media is buffering.
 */
public final class ScreenUtils {
    private static final String BUFFERING_TAG = "screen_utils_buffering";

    private ScreenUtils() {
    }

    public static void showBuffering(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (root.findViewWithTag(BUFFERING_TAG) != null) {
            return;
        }
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setTag(BUFFERING_TAG);
        spinner.setIndeterminate(true);
        root.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void hideBuffering(Activity activity) {
        if (activity == null) {
            return;
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        View spinner = root.findViewWithTag(BUFFERING_TAG);
        if (spinner != null) {
            root.removeView(spinner);
        }
    }
}
