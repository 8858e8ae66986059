package app.ui;

import android.content.Context;

import app.core.AppContext;

/** The app's strings for code without a context at hand. */
public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static Context getContext() {
        return AppContext.getContext();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    public static String getString(int resId, Object... args) {
        return AppContext.getString(resId, args);
    }
}
