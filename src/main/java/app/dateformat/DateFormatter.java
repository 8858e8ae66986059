package app.dateformat;

import android.content.res.Resources;
import android.text.format.DateUtils;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import app.config.AppPlurals;
import app.config.StringRes;
import app.core.AppContext;

public class DateFormatter extends Format {

    /**
     * One cache shared by all callers returns the same instance per pattern, zone and locale. All
     * fields are final, so shared use keeps no per-call state.
     */
    private static final FormatCache<DateFormatter> CACHE = new FormatCache<DateFormatter>() {
        @Override
        protected DateFormatter create(String pattern, TimeZone timeZone, Locale locale) {
            return new DateFormatter(pattern, timeZone, locale);
        }
    };

    private final DateFormatPrinter printer;
    private final DateFormatParser parser;

    protected DateFormatter(String pattern, TimeZone timeZone, Locale locale) {
    	// Instances built through the cache always pass a null century start.
    	this(pattern, timeZone, locale, null);
    }

    /**
     * <p>Compares two objects for equality.</p>
     *
     * @param obj  the object to compare to
     * @return {@code true} if equal
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DateFormatter)) {
            return false;
        }
        final DateFormatter other = (DateFormatter) obj;
        // Equality and hashCode look only at the printer, so formatters that differ only in
        // century start compare equal.
        return printer.equals(other.printer);
    }

    protected DateFormatter(String pattern, TimeZone timeZone, Locale locale, Date centuryStart) {
        printer = new DateFormatPrinter(pattern, timeZone, locale);
        parser = new DateFormatParser(pattern, timeZone, locale, centuryStart);
    }

    public static DateFormatter getInstance(String pattern, TimeZone timeZone, Locale locale) {
        return CACHE.get(pattern, timeZone, locale);
    }

    public String formatDate(Date date) {
        return printer.format(date);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return printer.format(obj, toAppendTo, pos);
    }

    @Override
    public int hashCode() {
        return printer.hashCode();
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        return parser.parseObject(source, pos);
    }

    @Override
    public String toString() {
        return "FastDateFormat[" + printer.getPattern() + "," + printer.getLocale() + ","
            + printer.getTimeZone().getID() + "]";
    }

    /** The last millisecond of the local day holding the time. */
    public static long endOfDay(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    /** A meeting reminder: how many minutes before the start (an offset of 0 means no reminder). */
    public static String formatReminder(Resources res, long minutes) {
        if (minutes <= 0) {
            return res.getString(StringRes.reminder_none_h);
        }
        if (minutes % (24 * 60) == 0) {
            return res.getQuantityString(AppPlurals.reminder_days_before_h, (int) (minutes / (24 * 60)), (int) (minutes / (24 * 60)));
        }
        if (minutes % 60 == 0) {
            return res.getQuantityString(AppPlurals.reminder_hours_before_h, (int) (minutes / 60), (int) (minutes / 60));
        }
        return res.getQuantityString(AppPlurals.reminder_minutes_before_h, (int) minutes, (int) minutes);
    }

    /** A date and time of day as the device writes them ("Mar 5, 2024, 3:30 PM"). */
    public static String formatDateTime(long timeMillis) {
        return DateUtils.formatDateTime(AppContext.getContext(), timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** A picked day as a due date: the end of that day. */
    public static long toDueDate(long timeMillis) {
        return endOfDay(timeMillis);
    }

    /** A due date worked out from a time: the end of that day. */
    public static long normalize(long timeMillis) {
        return toDueDate(timeMillis);
    }

    /** The first five-minute mark at or after date (the meet time pickers step by five minutes). */
    public static Date roundToNextSlot(Date date) {
        long slot = 5 * 60_000L;
        return new Date((date.getTime() + slot - 1) / slot * slot);
    }

    public static String formatRemindOffset(Resources res, long minutes) {
        return formatReminder(res, minutes);
    }
}
