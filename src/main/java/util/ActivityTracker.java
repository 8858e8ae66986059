package util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belrazo.binder.ui.util.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

import base.ApplicationProvider;
import lifecycle.ActivityCallback;

/**
 * Knows the activity on top. Work that needs an activity runs on it at once; with none shown, it
 * waits for the next activity to resume.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static ActivityTracker instance;

    private final List<ActivityCallback> pending = new ArrayList<>();

    private ActivityTracker() {
    }

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
            Application app = ApplicationProvider.getApplication();
            if (app != null) {
                app.registerActivityLifecycleCallbacks(instance);
            }
        }
        return instance;
    }

    public Activity getCurrentActivity() {
        Activity top = ActivityNavigator.getInstance().getTopActivity();
        return top == null || top.isFinishing() ? null : top;
    }

    public void runOnTopActivity(ActivityCallback callback) {
        Activity top = getCurrentActivity();
        if (top != null) {
            callback.onActivity(top);
        } else {
            synchronized (pending) {
                pending.add(callback);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        List<ActivityCallback> run;
        synchronized (pending) {
            run = new ArrayList<>(pending);
            pending.clear();
        }
        for (ActivityCallback callback : run) {
            callback.onActivity(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
