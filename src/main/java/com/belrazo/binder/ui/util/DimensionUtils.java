package com.belrazo.binder.ui.util;

import android.content.Context;

/** Density-independent to pixel conversion. */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return ActivityNavigator.dpToPx(context, dp);
    }
}
