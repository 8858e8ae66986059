package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** The app's shared executors: the main-thread handler and executor. */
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

    /** Runs commands on the main thread. */
    public static Executor mainThread() {
        return command -> mainHandler().post(command);
    }
}
