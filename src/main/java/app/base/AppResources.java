package app.base;

import app.core.AppContext;

/** The app's resources, for code without a Context at hand. */
public class AppResources {
    public static String getString(int resId) {
        return AppContext.getString(resId);
    }
}
