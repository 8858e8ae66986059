/*
 * Callbacks a meet member screen provides to its presenter for loading, progress, limit errors,
 * member lists and presence.
 */
package calendar;

import app.model.User;
import app.mvp.BaseView;
import app.contacts.ContactItem;
import com.belrazo.meetsdk.Participant;

import java.util.List;

public interface MeetMemberView extends BaseView {
    void hideLoading();

    default void dismissLoading() {
        hideLoading();
    }

    void hideProgress();

    void showLimitError();

    void showLoading();

    /** The person picked to call; a screen implements this form or the participant one. */
    default void showMember(User user) {
        showMember((Participant) user);
    }

    /**
     * If an implementation overrides neither showMember form, the two defaults call each other
     * without end.
     */
    default void showMember(Participant participant) {
        if (participant instanceof User) {
            showMember((User) participant);
        }
    }

    void showMembers(List<ContactItem> contacts);

    void showPresence(List<ContactItem> contacts);

    void showProgress();
}
