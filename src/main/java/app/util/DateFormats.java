/*
 * Converts between epoch milliseconds and year-month-day strings in the default time zone.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;

public class DateFormats {
  public static String formatDate(long timeInMills) {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMills);
    // Calendar months start at 0, hence the +1 here and the -1 in parseDate.
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    // Month and day are zero-padded (month 3, day 5 gives -03-05), but the year is not.
    String text = calendar.get(Calendar.YEAR) + "-" +
        ((month < 10) ? "0" + month : month) + "-" +
        ((day < 10) ? "0" + day : day);
    return text;
  }

  /**
   * Needs at least three numeric, dash-separated parts and returns local midnight.
   */
  public static Date parseDate(String date) {
    final Calendar calendar = Calendar.getInstance();
    String[] parts = date.split("-");
    calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
        Integer.parseInt(parts[2]), 0, 0, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }
}
