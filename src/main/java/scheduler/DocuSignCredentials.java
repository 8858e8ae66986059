package scheduler;

import android.view.View;

import java.util.List;

import app.contacts.ContactItem;
import app.pdfform.MeetInfo;

/**
 * The schedule-meet screen as its interactor sees it. ParticipantList reports its invite row as
 * onInviteClicked and a removed row as onMemberAdded: onAddContactsClick and onParticipantRemoved.
 */
public interface DocuSignCredentials {
    void onAddContactsClick(View view);

    void onParticipantsChanged(List<ContactItem> list);

    void onParticipantRemoved(ContactItem item);

    void onInviteesUpdated(List<ContactItem> invitees);

    /** Closes the screen: after a schedule went through, or when the user backs out. */
    void onCancel();

    void onNoPermission();

    void onError(int errorCode, String errorMsg);

    void onMeetInfoLoaded(MeetInfo meetInfo, String topic);
}
