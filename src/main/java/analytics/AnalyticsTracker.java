package analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what the user did (category and action, such as "overview" / "sign_now"). No analytics
 * service is reachable here, so events are logged and kept, most recent last, for the session.
 */
public final class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static final int MAX_EVENTS = 500;
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private final List<String> events = new ArrayList<>();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void trackEvent(String category, String action) {
        String event = category + "/" + action;
        Log.d(TAG, event);
        if (events.size() == MAX_EVENTS) {
            events.remove(0);
        }
        events.add(event);
    }

    public synchronized List<String> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
