/*
 * Counts whole seconds elapsed since a base time on the elapsedRealtime clock, splits them into
 * hours, minutes and seconds, and pushes them to a TickListener. start and pause flip the running
 * flag, and syncTicking starts or stops a Handler loop that re-posts message 2 every 1000 ms only
 * when that flag has changed. Each update stores the split, so a listener set later gets the
 * latest values at once. Instances come from create(), which sets the base to the moment of
 * creation.
 */
package app.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Simple digital stopwatch clock
 */
public class Stopwatch {

    /**
     * Callback for listeners to observe
     */
    public static interface TickListener {
        /**
         * Hours are unbounded; minutes and seconds stay below 60.
         */
        public void onTick(long hours, long minutes, long seconds);
    }

    private Object[] argsBuffer = new Object[1];

    private String label;

    private boolean ticking;
    private boolean running;

    /**
     * In milliseconds
     */
    private long startTime;
    private StringBuilder builder;

    private TickListener listener;

    private StringBuilder timebuilder = new StringBuilder(8);

    /**
     * Last published split, replayed to a newly set listener.
     */
    private long hours;
    private long minutes;
    private long seconds;

    /**
     * Publishes the elapsed time every second while ticking
     */
    private Handler mHandler = new Handler() {
        // Re-posts itself every second only while ticking, so clearing ticking ends the loop even
        // for a message already being handled. The no-argument Handler binds to the creating
        // thread's Looper, so create() must run on a thread that has one.
        public void handleMessage(Message m) {
            if (ticking) {
                update(SystemClock.elapsedRealtime());
                Message msg = Message.obtain(this, 2);
                sendMessageDelayed(msg, 1000);
            }
        }
    };

    /**
     * The clock starts paused, with its base at construction time.
     */
    private Stopwatch() {
        setLabel(null);

        resetBase();
    }

    /**
     * Example: 3725 s gives 1 h, the remaining 125 s give 2 min, and 5 s are left.
     */
    private void publish(long diffSeconds) {
        this.hours = 0;
        this.minutes = 0;
        this.seconds = 0;
        if (diffSeconds >= 3600) {
            this.hours = diffSeconds / 3600;
            diffSeconds -= this.hours * 3600;
        }
        if (diffSeconds >= 60) {
            this.minutes = diffSeconds / 60;
            diffSeconds -= this.minutes * 60;
        }
        this.seconds = diffSeconds;
        if (listener != null) {
            listener.onTick(this.hours, minutes, seconds);
        }
    }

    /**
     * Reset startTime
     */
    private void resetBase() {
        startTime = SystemClock.elapsedRealtime();
        update(startTime);
    }

    /**
     * Starts or stops the tick messages when the running state has changed.
     */
    private void syncTicking() {
        boolean clockRunning = running;

        // Acts only on a change, so repeated start() calls do not queue a second tick loop.
        if (clockRunning != ticking) {
            if (clockRunning) {
                update(SystemClock.elapsedRealtime()); // elapsedRealtime() returns the time since boot.

                // After the immediate update, the first tick comes one second later.
                Message m = Message.obtain(mHandler, 2);
                mHandler.sendMessageDelayed(m, 1000);
            } else {
                // Stop ticking
                mHandler.removeMessages(2);
            }
            ticking = clockRunning;
        }
    }

    /**
     * Integer division drops partial seconds, so 2999 ms elapsed is published as 0:0:2.
     */
    private synchronized void update(final long now) {
        long seconds = (now - startTime) / 1000;

        publish(seconds);
    }

    /**
     * Moves the base to now, so elapsed time resets and 0:0:0 is published before the loop stops.
     */
    public void stop() {
        setBaseTime(SystemClock.elapsedRealtime());
        pause();
    }

    /**
     * The base is on the elapsedRealtime clock; the new elapsed value is published at once.
     */
    public void setBaseTime(long base) {
        this.startTime = base;
        update(SystemClock.elapsedRealtime());
    }

    /**
     * The builder is allocated only once, for the first non-null label, with twice that label's
     * length.
     */
    public void setLabel(String s) {
        label = s;

        // Allocate builder if need
        if (s != null && builder == null) {
            builder = new StringBuilder(s.length() * 2);
        }
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onTick(this.hours, minutes, seconds);
        }
    }

    /**
     * Start stopwatch
     */
    public void start() {
        // Does not move the base, so time spent paused still counts after a restart.
        running = true;
        syncTicking();
    }

    /**
     * Pause stopwatch
     */
    public void pause() {
        running = false;
        syncTicking();
    }

    public static Stopwatch create() {
        return new Stopwatch();
    }

    public long getBaseTime() {
        return startTime;
    }
}
