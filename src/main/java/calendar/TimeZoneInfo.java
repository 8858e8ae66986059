package calendar;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A time zone as the meeting screens show and pick it: its id ("America/New_York"), and a display
 * name with the GMT offset it has at a given moment ("(GMT-05:00) America/New_York"). It travels
 * between screens as a Serializable extra.
 */
public class TimeZoneInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String zoneId;
    private final String name;

    public TimeZoneInfo(String zoneId) {
        this(zoneId, System.currentTimeMillis());
    }

    /** The offset shown in the name is the one in force at {@code atTime}. */
    public TimeZoneInfo(String zoneId, long atTime) {
        TimeZone tz = TimeZone.getTimeZone(zoneId);
        this.zoneId = tz.getID();
        this.name = "(" + formatOffset(tz.getOffset(atTime)) + ") " + this.zoneId;
    }

    static String formatOffset(int offsetMillis) {
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    public String getId() {
        return zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(zoneId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeZoneInfo && ((TimeZoneInfo) o).zoneId.equals(zoneId);
    }

    @Override
    public int hashCode() {
        return zoneId.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
