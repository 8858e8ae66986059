package cn;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the screen codes the code asks for (1001: the sign-in screen shown after logout, 1002: the
 * landing screen) to the activity classes the app registers at start.
 */
public final class ActivityResolver {
    public static final int LOGIN = 1001;
    public static final int LANDING = 1002;

    private static final Map<Integer, Class<? extends Activity>> CLASSES = new HashMap<>();

    private ActivityResolver() {
    }

    public static void register(int code, Class<? extends Activity> clazz) {
        CLASSES.put(code, clazz);
    }

    public static Class<? extends Activity> getActivityClass(int code) {
        Class<? extends Activity> clazz = CLASSES.get(code);
        if (clazz == null) {
            throw new IllegalStateException("no activity registered for " + code);
        }
        return clazz;
    }
}
