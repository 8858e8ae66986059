package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a {@link Task}'s background step on a CPU pool, once after a delay or repeatedly at a fixed
 * rate, and delivers its result, failure or cancellation on the main thread.
 */
public final class ThreadHelper {

    /** A unit of work: doInBackground runs off the main thread, the callbacks on it. */
    public abstract static class Task<T> {
        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onFail(Throwable e);

        public void onCancel() {
        }

        private volatile boolean done;

        /** The background step ran and its result or failure was delivered. */
        public boolean isDone() {
            return done;
        }
    }

    private static final ScheduledExecutorService CPU =
            Executors.newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
                Thread t = new Thread(r, "thread-helper-cpu");
                t.setDaemon(true);
                return t;
            });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<Task<?>, ScheduledFuture<?>> RUNNING = new ConcurrentHashMap<>();

    private ThreadHelper() {
    }

    /** Runs the task once on the CPU pool after the delay. */
    public static <T> void executeByCpuWithDelay(Task<T> task, long delay, TimeUnit unit) {
        cancel(task);
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        synchronized (self) {
            self[0] = CPU.schedule(() -> {
                run(task);
                synchronized (self) {
                    RUNNING.remove(task, self[0]);
                }
            }, delay, unit);
            RUNNING.put(task, self[0]);
        }
    }

    /** Runs the task on the CPU pool every period, first after one period, until cancelled. */
    public static <T> void executeByCpuAtFixRate(Task<T> task, long period, TimeUnit unit) {
        cancel(task);
        RUNNING.put(task, CPU.scheduleAtFixedRate(() -> run(task), period, period, unit));
    }

    /** Stops a scheduled task; its onCancel runs on the main thread if it was still pending. */
    public static void cancel(Task<?> task) {
        if (task == null) {
            return;
        }
        ScheduledFuture<?> future = RUNNING.remove(task);
        if (future != null && future.cancel(false)) {
            MAIN.post(task::onCancel);
        }
    }

    private static <T> void run(Task<T> task) {
        try {
            T result = task.doInBackground();
            MAIN.post(() -> {
                task.done = true;
                task.onSuccess(result);
            });
        } catch (Throwable e) {
            MAIN.post(() -> {
                task.done = true;
                task.onFail(e);
            });
        }
    }
}
