package app.config;

/** Rules on a conversation's type (the board type of a live-chat or service conversation). */
public final class BinderTypeUtil {
    /** A live-chat conversation answered around the clock, whatever the office hours. */
    public static final int TYPE_ALWAYS_OPEN = 1;
    /** A live-chat conversation answered only while the office is open. */
    public static final int TYPE_OFFICE_HOURS = 2;

    private BinderTypeUtil() {
    }

    /** Whether a conversation of this type ignores the office status (it never closes). */
    public static boolean isAlwaysOpen(int binderType) {
        return binderType != TYPE_OFFICE_HOURS;
    }
}
