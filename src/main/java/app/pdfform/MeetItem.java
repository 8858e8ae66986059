package app.pdfform;

import java.util.Date;

import app.model.BinderMember;
import app.model.UserBinder;

/**
 * A meet of the calendar list as the calendar presenter builds it: a DateItem on the meet's day.
 */
public class MeetItem extends DateItem {
    public MeetItem(Date date, String label, UserBinder binder) {
        super(date, label, binder);
    }

    /** The meeting's own board, if it has one ("" when not). */
    public String getMeetBinderId() {
        return getBinder() == null ? "" : getBinder().getBoardId();
    }

    public String getTopic() {
        return getBinder() == null ? getLabel() : getBinder().getName();
    }

    /** The meeting's state (20: canceled). */
    public int getStatus() {
        return getBinder() == null ? 0 : getBinder().getStatus();
    }

    public BinderMember getHost() {
        return getBinder() == null ? null : getBinder().getOwner();
    }

    /** Whether the meeting has ended. */
    public boolean isPast() {
        return getBinder() != null && getBinder().getScheduledEndTime() > 0
                && getBinder().getScheduledEndTime() < System.currentTimeMillis();
    }
}
