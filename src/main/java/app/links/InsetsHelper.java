package app.links;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Reports the system bars' insets of an activity's window to a listener, so screens drawn edge to
 * edge can move their toolbar below the status bar and their content above the navigation bar.
 */
public final class InsetsHelper {

    private InsetsHelper() {
    }

    public static void observeInsets(Activity activity, InsetsListener listener) {
        View content = activity.findViewById(android.R.id.content);
        View target = content != null ? content : activity.getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(target, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            listener.onInsetsChanged(bars.top, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(target);
    }

    public static void addInsetsListener(Activity activity, InsetsListener listener) {
        observeInsets(activity, listener);
    }

    public static void setInsetsListener(Activity activity, InsetsListener listener) {
        observeInsets(activity, listener);
    }
}
