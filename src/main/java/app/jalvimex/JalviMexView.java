package app.jalvimex;

import android.view.View;

import app.contacts.ContactItem;
import app.model.BinderMember;
import app.model.Room;
import app.model.UserBinder;
import app.mvp.BaseView;

import java.util.List;

/**
 * The meet editor's screen as its presenter drives it: the meet and its settings as loaded, the
 * invitees, and the end of a save (finish / onUpdateFinished close the screen).
 */
public interface JalviMexView extends BaseView {
    void onMeetInfoLoaded(UserBinder meet, boolean autoRecord);

    void onContactsChanged(List<BinderMember> members);

    void onSettingsLoaded(Room settings);

    void onInviteeToggled(ContactItem contact);

    void onInviteClick(View view);

    void onParticipantsChanged(List<ContactItem> list);

    void showWaitingRoomTip(boolean enabled);

    void showErrorDialog();

    void closeScreen();

    void setSaveEnabled(boolean enabled);

    void finish();

    void onUpdateFinished();
}
