package app.jalvimex;

import android.text.TextUtils;

import app.meet.UserMeetsInteractor;
import app.model.BinderMember;
import app.model.UserBinder;
import app.pdfform.MeetInfo;
import mvp.BasePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the meet editor's presenters share: the meet being edited, its host and attendees (the
 * members of the meet's board), the meets service, and how an edited MeetInfo differs from the
 * meet as saved.
 */
public class BaseMeetPresenter extends BasePresenter<JalviMexView, UserBinder> {
    protected final UserMeetsInteractor meets = new UserMeetsInteractor();
    /** The meet being edited. */
    public UserBinder meet;
    /** The meet's owner, once the meet is loaded. */
    public BinderMember host;
    /** The members of the meet's board. */
    public List<BinderMember> attendeeList = new ArrayList<>();
    /** Set once this occurrence has been split off its series. */
    public boolean recurringUpdated;

    @Override
    public void initialize(UserBinder data) {
        super.initialize(data);
        meet = data;
    }

    /** Loads the owner and the attendees from the meet's board. */
    protected void loadAttendees() {
        attendeeList = meet == null ? new ArrayList<>() : new ArrayList<>(meet.getBoard().getMembers());
        host = meet == null ? null : meet.getBoard().getOwner();
    }

    /**
     * Whether the time of the meet moves: its start or end, or (unless ignoreRepeat) its repeat
     * rule. Invitees are asked again when it does.
     */
    public boolean isScheduleChanged(MeetInfo info, boolean ignoreRepeat) {
        if (meet == null || info == null) {
            return false;
        }
        return info.getStartDate().getTime() != meet.getScheduledStartTime()
                || info.getEndDate().getTime() != meet.getScheduledEndTime()
                || (!ignoreRepeat && !TextUtils.equals(emptyIfNull(info.getRrule()), emptyIfNull(meet.getRrule())));
    }

    public boolean isMeetChanged(MeetInfo info, boolean ignoreRepeat) {
        return isScheduleChanged(info, ignoreRepeat);
    }

    /** Whether anything the editor shows differs from the meet as saved. */
    public boolean isRecurrenceChanged(MeetInfo info) {
        if (meet == null || info == null) {
            return false;
        }
        return isScheduleChanged(info, false)
                || !TextUtils.equals(emptyIfNull(info.getName()), emptyIfNull(meet.getMeetTopic()))
                || !TextUtils.equals(emptyIfNull(info.getAgenda()), emptyIfNull(meet.getMeetAgenda()))
                || !TextUtils.equals(emptyIfNull(info.getTimeZoneId()), emptyIfNull(meet.getMeetTimezone()))
                || info.getExdate() != null && !TextUtils.equals(info.getExdate(), emptyIfNull(meet.getExdate()))
                || info.getRemindOffset() != meet.getReminderInterval()
                || info.isInternalOnly() != meet.isInternalOnly()
                || info.isApprovalRequired() != meet.isApprovalRequired()
                || info.isPasscodeRequired() != meet.isPasscodeRequired();
    }

    static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}
