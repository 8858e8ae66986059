package monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Follows the app's activities to tell whether the app is in the background (none started). */
public final class MxActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static final MxActivityMonitor INSTANCE = new MxActivityMonitor();

    private int started;
    private Application application;

    public static MxActivityMonitor getInstance() {
        return INSTANCE;
    }

    /** Starts following the application's activities (once). */
    public void init(Application app) {
        if (app == null || application == app) return;
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    public boolean isAppBackground() {
        return started <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
