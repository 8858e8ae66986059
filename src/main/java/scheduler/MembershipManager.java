package scheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.contacts.ContactItem;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserMeetsInteractor;
import app.model.BinderMember;
import app.flow2.ChatSearchRequest;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;
import app.pdfform.MeetInfo;

/** The schedule-meet screen's interactor: proposes a time, then creates the meet and invites. */
public class MembershipManager implements ActionsInteractor {
    private static final long HALF_HOUR = 30 * 60_000L;

    private final UserMeetsInteractor meets = new UserMeetsInteractor();
    private DocuSignCredentials view;
    private long scheduleTime = System.currentTimeMillis();
    private List<ContactItem> participants = new ArrayList<>();

    /** The proposed start is the first half hour from scheduleTime on; it lasts an hour. */
    @Override
    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    @Override
    public void bind(DocuSignCredentials view) {
        this.view = view;
        long start = (scheduleTime + HALF_HOUR - 1) / HALF_HOUR * HALF_HOUR;
        MeetInfo info = new MeetInfo();
        info.setStartDate(new Date(start));
        info.setEndDate(new Date(start + 2 * HALF_HOUR));
        view.onMeetInfoLoaded(info, SessionManager.getInstance().getCurrentUser().getName());
    }

    @Override
    public void unbind() {
        view = null;
    }

    @Override
    public void release() {
        meets.release();
    }

    @Override
    public void updateParticipants(List<ContactItem> participants) {
        this.participants = participants == null ? new ArrayList<>() : new ArrayList<>(participants);
    }

    @Override
    public boolean isAddAllowed() {
        return !SessionManager.getInstance().getCurrentUser().isGuest();
    }

    @Override
    public boolean isRecordingSupported() {
        return SessionManager.getInstance().getOrg().isAnyoneStartRecordingEnabled() || isAutoRecordEnabled();
    }

    @Override
    public boolean isAutoRecordEnabled() {
        return SessionManager.getInstance().getOrg().isMeetAutoRecordingEnabled();
    }

    /** Creates the meet from the form, invites the people picked (and the binder's members), then closes the screen. */
    @Override
    public void schedule(MeetInfo info, List<ContactItem> contacts, UserBinder binder, List<BinderMember> binderMembers) {
        ChatSearchRequest invitees = new ChatSearchRequest();
        List<String> userIds = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        for (ContactItem c : contacts != null ? contacts : participants) {
            Object o = c == null ? null : c.getEntity();
            if (o instanceof User) {
                User u = (User) o;
                if (u.getUserId() != null && !u.getUserId().isEmpty()) userIds.add(u.getUserId());
                else if (u.getEmail() != null && !u.getEmail().isEmpty()) emails.add(u.getEmail());
            } else if (o instanceof Team && ((Team) o).getTeamId() != null) {
                userIds.add(((Team) o).getTeamId());
            }
        }
        if (binderMembers != null) {
            for (BinderMember m : binderMembers) {
                if (m.getUserId() != null && !userIds.contains(m.getUserId())) userIds.add(m.getUserId());
            }
        }
        invitees.setUserIds(userIds);
        invitees.setEmails(emails);
        meets.createMeetBinder(info.getName(), info.getStartDate().getTime(), info.getEndDate().getTime(),
                info.getTimeZoneId(), binder == null ? null : binder.getBoardId(), info.getAgenda(), info.isAutoRecord(),
                info.getRrule(), info.getRemindOffset(), info.isPrivateEnabled(), info.isPasswordEnabled(),
                info.isWaitingRoomEnabled(), null, vendorOf(info), new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder meet) {
                        if (userIds.isEmpty() && emails.isEmpty()) {
                            done();
                            return;
                        }
                        meets.updateBinderRole(meet, info.getName(), invitees, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                done();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                fail(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        fail(errorCode, message);
                    }
                });
    }

    /** A meeting made on an outside vendor (Zoom) carries its id and join URL; a native one none. */
    private static BinderService.VendorMeetServiceData vendorOf(MeetInfo info) {
        if (info.getVendorService() == null || info.getVendorService().isEmpty()) return null;
        return new BinderService.VendorMeetServiceData(info.getVendorService(), info.getJoinUrl(),
                info.getJoinUrl(), info.getMeetingId(), SessionManager.getInstance().getCurrentUser().getEmail());
    }

    private void done() {
        if (view != null) view.onCancel();
    }

    private void fail(int errorCode, String message) {
        if (view != null) view.onError(errorCode, message);
    }
}
