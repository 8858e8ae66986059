package base;

import android.app.Application;
import android.content.Context;

/**
 * Holds the running Application so code without a Context at hand (delegates, stores) can reach
 * one. Set by app.base.BaseApplication when the process starts.
 */
public final class ApplicationProvider {
    private static Application application;

    private ApplicationProvider() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }
}
