package app.base;

import android.app.Application;

import app.core.AppContext;

/** The running app as screens reach it: its Application (what view-model factories are built on) and its strings. */
public final class AppDelegate {
    private static final AppDelegate INSTANCE = new AppDelegate();

    private AppDelegate() {
    }

    public static AppDelegate getInstance() {
        return INSTANCE;
    }

    public Application getDataProvider() {
        return (Application) AppContext.getContext();
    }

    public static String getString(int resId, Object... args) {
        return AppContext.getString(resId, args);
    }
}
