/*
 * Static calendar helpers: 0-based weekdays, whole-day differences, parsing eight-digit dates and
 * six-digit times into calendars of a given zone, and matching an attendee's weekday. Parse
 * failures return null.
 */
package app.util;

import app.model.Attendee;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils2 {
    /**
     * DAY_OF_WEEK runs 1 (Sunday) to 7, so this gives 0 to 6; Wednesday is 4 - 1 = 3.
     */
    public static int getDayOfWeek(TimeZone timeZone) {
        return Calendar.getInstance(timeZone).get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static long daysBetween(Calendar startDate, Calendar endDate) {
        try {
            long end = endDate.getTimeInMillis();
            long start = startDate.getTimeInMillis();
            // DAYS.convert truncates toward zero: 36 hours gives 1, minus 36 hours gives -1. A
            // null calendar throws inside the try and yields 0.
            return TimeUnit.DAYS.convert(end - start, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Calendar parseDate(String date, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(timeZone);
        try {
            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTime(sdf.parse(date));
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Calendar parseTime(String time, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        sdf.setTimeZone(timeZone);
        try {
            Calendar cal = Calendar.getInstance(timeZone);
            // Only time fields are parsed, so the date part is the epoch day in timeZone.
            cal.setTime(sdf.parse(time));
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isDayOf(Calendar calendar, Attendee rec) {
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return currentDay == Integer.valueOf(rec.getWeekDay());
    }
}
