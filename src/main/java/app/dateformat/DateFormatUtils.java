/*
 * Static shortcuts that format a Date, or an epoch-millisecond time wrapped in a new Date, through
 * the DateFormatter instance cached for its pattern, time zone and locale; formatDefault passes
 * null for zone and locale, and formatGmt fixes the zone to GMT.
 */
package app.dateformat;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>DateFormatUtils contains utility methods for formatting dates.</p>
 */
@Deprecated
public class DateFormatUtils {
 
    /**
     * The <code>GMT</code> TimeZone instance.
     */
    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
    

    public static String format(Date date, String pattern, TimeZone timezone, Locale locale) {
        return DateFormatter.getInstance(pattern, timezone, locale).formatDate(date);
    }

    public static String formatDefault(long datetime, String pattern) {
        return format(new Date(datetime), pattern, null, null);
    }

    public static String formatGmt(long datetime, String pattern) {
        return format(new Date(datetime), pattern, GMT_ZONE, null);
    }
    
}
