package res;

import android.content.Context;

import androidx.core.content.ContextCompat;

import base.ApplicationProvider;

/** The app's resources read without a Context at hand (the running Application's). */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    private static Context context() {
        return ApplicationProvider.getContext();
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return context().getString(resId, args);
    }

    public static String getQuantityString(int resId, int quantity, Object... args) {
        return context().getResources().getQuantityString(resId, quantity, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context(), resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return context().getResources().getDimensionPixelSize(resId);
    }
}
