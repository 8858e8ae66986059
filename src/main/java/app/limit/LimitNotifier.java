package app.limit;

/** Holds the one listener (the screen in front) that plan-limit checks report to. */
public final class LimitNotifier {
    private static LimitListener listener;

    private LimitNotifier() {
    }

    public static LimitListener getListener() {
        return listener;
    }

    public static void setListener(LimitListener l) {
        listener = l;
    }
}
