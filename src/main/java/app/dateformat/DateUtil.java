package app.dateformat;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the meetings list and the live meeting (naming a new whiteboard).
 */
public final class DateUtil {
    private DateUtil() {
    }

    /**
     * Whether two calendars fall on the same day, each read in its own time zone (as the
     * meetings calendar marks days).
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        if (c1 == null || c2 == null) {
            return false;
        }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /** Today's date in the user's short date format, e.g. "12/14/2026". */
    public static String formatCurrentDate(Context context) {
        return DateFormat.getDateFormat(context).format(new Date());
    }
}
