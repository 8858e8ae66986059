package lifecycle;

import android.app.Activity;

/** Work that needs a live activity, run by ActivityTracker on the top one. */
public interface ActivityCallback {
    void onActivity(Activity activity);
}
