package app.pdfform;

import java.util.Date;

import app.model.UserBinder;

/**
 * A meet of the calendar list as the calendar presenter builds it: a DateItem on the meet's day.
 */
public class MeetItem extends DateItem {
    public MeetItem(Date date, String label, UserBinder binder) {
        super(date, label, binder);
    }
}
