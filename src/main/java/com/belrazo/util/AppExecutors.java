package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

/** The app's shared executors: the main-thread handler. */
public final class AppExecutors {
    private static volatile Handler mainHandler;

    private AppExecutors() {
    }

    /** A handler on the main looper, created once. */
    public static Handler mainHandler() {
        if (mainHandler == null) {
            synchronized (AppExecutors.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }
}
