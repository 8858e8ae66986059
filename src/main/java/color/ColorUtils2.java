package color;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Resolves a colour for a view or context from an id that may name a colour resource or a theme
 * attribute (?attr/colorPrimary): attributes are looked up in the context's theme, so screens
 * follow the portal's branding. An id that resolves to nothing gives the fallback.
 */
public final class ColorUtils2 {

    private ColorUtils2() {
    }

    public static int resolveColor(Context context, int id, int fallback) {
        if (context == null || id == 0) {
            return fallback;
        }
        Resources res = context.getResources();
        try {
            if ("attr".equals(res.getResourceTypeName(id))) {
                TypedValue tv = new TypedValue();
                if (!context.getTheme().resolveAttribute(id, tv, true)) {
                    return fallback;
                }
                if (tv.resourceId != 0) {
                    return ContextCompat.getColor(context, tv.resourceId);
                }
                return tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT
                        ? tv.data : fallback;
            }
            return ContextCompat.getColor(context, id);
        } catch (Resources.NotFoundException e) {
            return fallback;
        }
    }

    public static int resolveColor(View view, int id) {
        return resolveColor(view.getContext(), id, 0);
    }

    public static int getColor(View view, int id) {
        return resolveColor(view.getContext(), id, 0);
    }

    public static int getColor(Context context, int id, int fallback) {
        return resolveColor(context, id, fallback);
    }

    public static int getColorOrDefault(Context context, int id, int fallback) {
        return resolveColor(context, id, fallback);
    }

    public static int getThemeColor(View view, int id) {
        return resolveColor(view.getContext(), id, 0);
    }

    public static int getThemeColor(Context context, int id, int fallback) {
        return resolveColor(context, id, fallback);
    }

    public static int getThemeAttrColor(Context context, int id, int fallback) {
        return resolveColor(context, id, fallback);
    }

    public static int getViewColor(View view, int id) {
        return resolveColor(view.getContext(), id, 0);
    }

    public static int getAttrColor(View view, int id) {
        return resolveColor(view.getContext(), id, 0);
    }
}
