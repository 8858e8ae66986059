package analytics;

/** The screens' event log: records each event with AnalyticsTracker. */
public final class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics get() {
        return INSTANCE;
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /** An event of one screen (category): what the user did there (action). */
    public void logEvent(String category, String action) {
        AnalyticsTracker.getInstance().trackEvent(category, action);
    }

    public void track(String category, String action) {
        logEvent(category, action);
    }

    public void track(String event) {
        AnalyticsTracker.getInstance().trackEvent("app", event);
    }
}
