package res;

/**
 * Categories of service conversations. Only the office-hours ones (40 and 60, the categories a
 * closed organisation closes) follow the office status; every other category is always open.
 */
public final class BinderCategory {
    public static final int OFFICE_HOURS = 40;
    public static final int OFFICE_HOURS_ROUTED = 60;

    private BinderCategory() {
    }

    public static boolean isAlwaysOpen(int category) {
        return category != OFFICE_HOURS && category != OFFICE_HOURS_ROUTED;
    }
}
