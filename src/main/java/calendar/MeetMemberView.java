package calendar;

import app.model.User;
import app.mvp.BaseView;
import app.contacts.ContactItem;

import java.util.List;

/**
 * View for the meet member list. The presenter calls it only while attached, checking for null
 * first.
 */
public interface MeetMemberView extends BaseView {
    void hideLoading();

    default void dismissLoading() {
        hideLoading();
    }

    void hideProgress();

    void showLimitError();

    void showLoading();

    void showMember(User user);

    void showMembers(List<ContactItem> contacts);

    void showPresence(List<ContactItem> contacts);

    void showProgress();
}
