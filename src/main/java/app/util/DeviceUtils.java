package app.util;

import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;

/**
 * Small device helpers: a double-tap guard, the legacy-device check and the width of the voice
 * message bar.
 */
public class DeviceUtils {
    /** Two taps closer than this count as one double click. */
    private static final long DOUBLE_CLICK_INTERVAL_MS = 500;
    private static long lastClickTime;

    /**
     * True when called again within 500 ms of the previous call, so the second of two fast taps is
     * ignored. Each call that is not a double click becomes the new reference time.
     */
    public static synchronized boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < DOUBLE_CLICK_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** Devices older than Android 8 (API 26) lack the java.time based zone picker. */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Width in pixels of a voice message bar for a clip of {@code durationMs}: 80dp for the
     * shortest clip, growing 3dp a second up to 200dp at 40 seconds and beyond.
     */
    public static int getProgressWidth(long durationMs) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        long seconds = Math.max(0, Math.min(40, durationMs / 1000));
        return Math.round((80 + seconds * 3) * density);
    }
}
