package app.dateformat;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses dates in a SimpleDateFormat pattern, zone and locale; two-digit years fall in the
 * hundred years from centryStart (null: 80 years before now to 20 after). Safe to share.
 */
class DateFormatParser {

    private final SimpleDateFormat format;

    DateFormatParser(String pattern, TimeZone timeZone, Locale locale, Date centuryStart) {
        format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        format.setLenient(false);
        if (centuryStart != null) {
            format.set2DigitYearStart(centuryStart);
        }
    }

    public Date parse(String source, ParsePosition pos) {
        synchronized (format) {
            return format.parse(source, pos);
        }
    }

    public Object parseObject(String source, ParsePosition pos) {
        return parse(source, pos);
    }
}
