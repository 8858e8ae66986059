package app.pdfform;

import java.util.Date;

/**
 * A day heading of the meetings calendar: the day, and whether any meeting falls on it.
 */
public class DateHeader {
    private final Date date;
    private final boolean hasMeets;

    public DateHeader(Date date, boolean hasMeets) {
        this.date = date;
        this.hasMeets = hasMeets;
    }

    public Date getDate() {
        return date;
    }

    public boolean hasMeets() {
        return hasMeets;
    }
}
