package ical;

import java.util.Locale;

/**
 * A local date-time in iCalendar (RFC 5545) form, e.g. 2026-03-05 14:30:00 is "20260305T143000".
 * Month is 1-based. This is the form of the values of a meeting's EXDATE list.
 */
public class IcalDateTime {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public IcalDateTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", year, month, day, hour, minute, second);
    }
}
