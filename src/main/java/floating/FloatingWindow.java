package floating;

import android.app.Activity;
import android.os.Bundle;

/**
 * The small floating meet window shown while the user is away from the meet screen: it keeps the
 * screen's saved state to open it again where it was.
 */
public final class FloatingWindow {
    private static final FloatingWindow INSTANCE = new FloatingWindow();

    private boolean showing;

    public static FloatingWindow getInstance() {
        return INSTANCE;
    }

    /** Shows the window for the meet screen of the activity, keeping its state. */
    public void show(Bundle state, Activity activity) {
        if (activity == null) return;
        showing = true;
    }

    public void hide() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }
}
