package app.jalvimex;

import app.model.BinderMember;
import app.model.Item;
import app.model.UserBinder;
import app.mvp.Presenter;
import app.contacts.ContactItem;
import app.pdfform.MeetInfo;

import java.util.List;
import java.util.Map;

/**
 * Presenter contract for meet editing, bound to a JalviMexView over a UserBinder. scope and status
 * are plain int codes passed through unchanged.
 */
public interface MeetEditContract extends Presenter<JalviMexView, UserBinder> {
    void updateMeetView(MeetInfo updated, List<ContactItem> recipients, List<BinderMember> records, int scope);

    String getMeetName();

    void setMeetProperties(Map<String, String> property);

    /**
     * Converts members into the ContactItem form that the other methods take.
     */
    List<ContactItem> toMeetItems(List<BinderMember> members);

    void setMeetStatus(int status);

    void updateMeetDetails(MeetInfo meetInfo, List<ContactItem> records, List<ContactItem> downloads, List<BinderMember> attachments);

    void showMeetParticipants(List<ContactItem> participants);

    void onMenuAction(int key);

    void updateMeetRepeat(MeetInfo meetInfo, List<ContactItem> participants, List<BinderMember> records);

    boolean canEditMeet();

    boolean isMeetRecurring();

    boolean isRepeating();

    List<BinderMember> getMeetRecords();

    boolean isOriginalMeet();

    void deleteMeet();

    boolean isMeetChanged(MeetInfo meetInfo);

    /** Binds the editor's view and loads the meet into it. */
    void onMeetInfoChanged(JalviMexView view);

    /** Whether the user may save anything on this meet (else the owner is named). */
    boolean hasEditPermission();

    String getOwnerName();

    boolean isMeetInfoChanged(MeetInfo meetInfo);

    boolean isAutoRecordEnabled();

    List<ContactItem> toContactItems(List<BinderMember> members);

    String getBinderId();

    void deleteRecurringMeet(int saveType);

    void setInvitees(List<ContactItem> invitees);

    List<Item> getMembers();
}
