package theme;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.config.ColorRes;
import app.config.R_color;
import app.config.StyleRes;
import base.ApplicationProvider;
import color.ColorUtils2;

/**
 * The app's branding: its theme, dialog theme and brand colours (primary, secondary/accent, icon
 * tint), read from the app's resources.
 */
public final class ThemeColors {

    private static final ThemeColors INSTANCE = new ThemeColors();

    private ThemeColors() {
    }

    public static ThemeColors getInstance() {
        return INSTANCE;
    }

    public static ThemeColors current() {
        return INSTANCE;
    }

    public static ThemeColors instance() {
        return INSTANCE;
    }

    public static int getColor(View view, int id) {
        return ColorUtils2.resolveColor(view.getContext(), id, 0);
    }

    public static int getColor(Context context, int id, int fallback) {
        return ColorUtils2.resolveColor(context, id, fallback);
    }

    public int getThemeRes(Context context) {
        return StyleRes.AppTheme;
    }

    public int getThemeResId(Context context) {
        return getThemeRes(context);
    }

    public int themeResId(Context context) {
        return getThemeRes(context);
    }

    public int getTheme(Context context) {
        return getThemeRes(context);
    }

    public int getDialogTheme(Context context) {
        return R_color.dialog_theme;
    }

    private static int color(int colorRes) {
        Context context = ApplicationProvider.getContext();
        return context == null ? 0 : ContextCompat.getColor(context, colorRes);
    }

    public boolean hasPrimaryColor() {
        return true;
    }

    public boolean hasSecondaryColor() {
        return true;
    }

    public int getPrimaryColor() {
        return color(ColorRes.brand);
    }

    public int getBrandingColor() {
        return getPrimaryColor();
    }

    public int getSecondaryColor() {
        return color(ColorRes.accent);
    }

    public int getAccentColor() {
        return getSecondaryColor();
    }

    public int getIconColor() {
        return getPrimaryColor();
    }
}
