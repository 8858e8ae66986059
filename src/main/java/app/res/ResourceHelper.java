package app.res;

import app.core.AppContext;

/** Strings of the app's resources, read where no context is at hand. */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    public static String getString(int resId, Object... args) {
        return AppContext.getContext().getString(resId, args);
    }

    public static float getDimension(int resId) {
        return AppContext.getContext().getResources().getDimension(resId);
    }
}
