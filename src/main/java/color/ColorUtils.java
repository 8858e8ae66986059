package color;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

/** Colours from resources or theme attributes (see ColorUtils2), and from "#RRGGBB" strings. */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static int getThemeColor(View view, int id) {
        return ColorUtils2.resolveColor(view.getContext(), id, 0);
    }

    public static int getColor(Context context, int id, int fallback) {
        return ColorUtils2.resolveColor(context, id, fallback);
    }

    public static int getColor(View view, int id) {
        return ColorUtils2.resolveColor(view.getContext(), id, 0);
    }

    public static int getColor(Context context, int id) {
        return ColorUtils2.resolveColor(context, id, 0);
    }

    public static int getAttrColor(Context context, int id) {
        return getAttrColor(context, id, 0);
    }

    public static int getAttrColor(Context context, int id, int fallback) {
        return ColorUtils2.resolveColor(context, id, fallback);
    }

    /** The colour written in value ("#RRGGBB", "#AARRGGBB" or a colour name), else fallback. */
    public static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        String v = value.trim();
        if (!v.startsWith("#") && v.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            v = "#" + v;
        }
        try {
            return Color.parseColor(v);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
