package app.util;

import java.util.Calendar;

/** Date comparisons for due dates, which are epoch millis with 0 meaning "no date". */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * True when both are unset, or both fall on the same calendar day in this device's time zone.
     * A set date never matches an unset one.
     */
    public static boolean isSameDate(long first, long second) {
        if (first <= 0 || second <= 0) {
            return first <= 0 && second <= 0;
        }
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
