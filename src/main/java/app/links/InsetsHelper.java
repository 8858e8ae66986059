package app.links;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Reports the system bars' insets of an activity's window to a listener, so screens drawn edge to
 * edge can move their toolbar below the status bar and their content above the navigation bar.
 */
public final class InsetsHelper {

    private static final Map<View, WeakReference<List<InsetsListener>>> LISTENERS = new WeakHashMap<>();

    private InsetsHelper() {
    }

    public static void observeInsets(Activity activity, InsetsListener listener) {
        View content = activity.findViewById(android.R.id.content);
        View target = content != null ? content : activity.getWindow().getDecorView();
        LISTENERS.remove(target);
        ViewCompat.setOnApplyWindowInsetsListener(target, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            listener.onInsetsChanged(bars.top, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(target);
    }

    public static void addInsetsListener(Activity activity, InsetsListener listener) {
        View content = activity.findViewById(android.R.id.content);
        View target = content != null ? content : activity.getWindow().getDecorView();
        WeakReference<List<InsetsListener>> ref = LISTENERS.get(target);
        List<InsetsListener> existing = ref != null ? ref.get() : null;
        if (existing == null) {
            existing = new ArrayList<>();
            LISTENERS.put(target, new WeakReference<>(existing));
        }
        existing.add(listener);
        final List<InsetsListener> all = existing;
        ViewCompat.setOnApplyWindowInsetsListener(target, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            for (InsetsListener each : all) {
                each.onInsetsChanged(bars.top, bars.bottom);
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(target);
    }

    public static void setInsetsListener(Activity activity, InsetsListener listener) {
        observeInsets(activity, listener);
    }
}
