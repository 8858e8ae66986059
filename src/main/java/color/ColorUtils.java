package color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Colour helpers: parsing "#RRGGBB" text, and reading colour resources and theme attributes.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour the text names, or the default when it is empty or not a colour. */
    public static int parseColor(String text, int defaultColor) {
        if (text == null || text.trim().isEmpty()) return defaultColor;
        try {
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** A colour resource resolved against the view's theme. */
    public static int getThemeColor(View view, int colorRes) {
        return ContextCompat.getColor(view.getContext(), colorRes);
    }

    /** The colour a theme attribute points at. */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, Color.TRANSPARENT);
    }

    /** The colour a theme attribute points at, or the default when the theme has none. */
    public static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return defaultColor;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
