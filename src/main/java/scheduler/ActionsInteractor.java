package scheduler;

import java.util.List;

import app.contacts.ContactItem;
import app.model.BinderMember;
import app.model.UserBinder;
import app.pdfform.MeetInfo;

/** Schedules a meet from the schedule-meet screen's form. */
public interface ActionsInteractor {
    void setScheduleTime(long scheduleTime);

    void bind(DocuSignCredentials view);

    void unbind();

    void release();

    void updateParticipants(List<ContactItem> participants);

    boolean isAddAllowed();

    boolean isRecordingSupported();

    boolean isAutoRecordEnabled();

    void schedule(MeetInfo info, List<ContactItem> contacts, UserBinder binder, List<BinderMember> binderMembers);
}
