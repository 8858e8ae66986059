package com.belrazo.binder.ui.common;

import com.belrazo.binder.ui.util.ActivityNavigator;

/** The busy indicator of the screen on top. */
public final class ProgressIndicator {
    private ProgressIndicator() {
    }

    public static void hide() {
        ActivityNavigator.hideProgress(ActivityNavigator.getInstance().getTopActivity());
    }
}
