package app.limit;

/** Holds the listener that plan-limit checks report to; the app sets it at its start. */
public final class LimitNotifier {
    private static LimitListener listener;

    private LimitNotifier() {
    }

    public static LimitListener getListener() {
        return listener;
    }

    public static void setListener(LimitListener limitListener) {
        listener = limitListener;
    }
}
