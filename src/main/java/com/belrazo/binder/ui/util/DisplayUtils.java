package com.belrazo.binder.ui.util;

import android.content.Context;
import android.util.TypedValue;

/** Unit conversions for the display the context runs on. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
