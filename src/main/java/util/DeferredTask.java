package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Work posted to the main thread, to run after what the main thread is doing now (start()), or
 * after a delay (start(delayMs)).
 */
public abstract class DeferredTask {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void run();

    public void start() {
        handler.post(this::run);
    }

    public void start(long delayMs) {
        handler.postDelayed(this::run, delayMs);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
