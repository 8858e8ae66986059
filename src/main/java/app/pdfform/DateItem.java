package app.pdfform;

import java.util.Date;

import app.model.UserBinder;

/**
 * A row of the meetings calendar: the day it is filed under and its label (the formatted day),
 * and the meet on it, or no meet for a day placeholder.
 */
public class DateItem {
    private Date date;
    private String label;
    private final UserBinder binder;

    public DateItem(Date date, String label, UserBinder binder) {
        this.date = date;
        this.label = label;
        this.binder = binder;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public UserBinder getBinder() {
        return binder;
    }
}
