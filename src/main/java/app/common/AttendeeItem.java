package app.common;

import java.util.Locale;

/** The orders a list of actions can be sorted in; also formats byte sizes for display. */
public enum AttendeeItem {
    CREATION_TIME, ALPHABETICALLY, DUE_DATE;

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** A byte count in the largest unit that keeps it at 1 or more, e.g. 2048 gives "2 KB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return Math.max(bytes, 0) + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
        return number + " " + UNITS[unit];
    }
}
