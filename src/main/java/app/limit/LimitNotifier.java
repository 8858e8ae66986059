package app.limit;

/** Holds the listener that plan-limit checks report to; no screen sets one. */
public final class LimitNotifier {
    private static LimitListener listener;

    private LimitNotifier() {
    }

    public static LimitListener getListener() {
        return listener;
    }
}
