package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's content for the soft keyboard opening or closing (a change of the visible
 * height) and tells the callback before and after each change.
 */
public final class KeyboardHelper {

    public interface Callback {
        void onKeyboardWillChange(int keyboardHeight);

        void onKeyboardChanged(int keyboardHeight);
    }

    private final View root;
    private final ViewTreeObserver.OnGlobalLayoutListener listener;
    private int keyboardHeight = -1;

    private KeyboardHelper(View root, Callback callback) {
        this.root = root;
        this.listener = () -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int height = Math.max(0, root.getRootView().getHeight() - visible.bottom);
            if (height != keyboardHeight) {
                if (keyboardHeight >= 0) {
                    callback.onKeyboardWillChange(height);
                }
                keyboardHeight = height;
                root.post(() -> callback.onKeyboardChanged(height));
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /** Starts watching the activity's content view; null when there is no activity. */
    public static KeyboardHelper register(Activity activity, Callback callback) {
        if (activity == null) {
            return null;
        }
        return new KeyboardHelper(activity.findViewById(android.R.id.content), callback);
    }

    /** Stops watching. */
    public void unregister() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /** Same as unregister, when the owner view goes away. */
    public void release() {
        unregister();
    }
}
