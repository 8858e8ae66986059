package app.dateformat;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/** Prints dates in a SimpleDateFormat pattern, zone and locale; safe to share between threads. */
class DateFormatPrinter {

    private final String pattern;
    private final TimeZone timeZone;
    private final Locale locale;
    private final SimpleDateFormat format;

    DateFormatPrinter(String pattern, TimeZone timeZone, Locale locale) {
        this.pattern = pattern;
        this.timeZone = timeZone;
        this.locale = locale;
        this.format = new SimpleDateFormat(pattern, locale);
        this.format.setTimeZone(timeZone);
    }

    public String getPattern() {
        return pattern;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Locale getLocale() {
        return locale;
    }

    public String format(Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }

    /** Formats a Date, a Calendar or epoch milliseconds (a Long). */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        Date date;
        if (obj instanceof Date) {
            date = (Date) obj;
        } else if (obj instanceof Calendar) {
            date = ((Calendar) obj).getTime();
        } else if (obj instanceof Long) {
            date = new Date((Long) obj);
        } else {
            throw new IllegalArgumentException("Unknown class: " + (obj == null ? "<null>" : obj.getClass().getName()));
        }
        synchronized (format) {
            return format.format(date, toAppendTo, pos);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DateFormatPrinter)) {
            return false;
        }
        DateFormatPrinter other = (DateFormatPrinter) obj;
        return pattern.equals(other.pattern) && timeZone.equals(other.timeZone) && locale.equals(other.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, timeZone, locale);
    }
}
