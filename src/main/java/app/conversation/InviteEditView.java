/*
 * Callbacks the invite presenter uses to show member details, duplicate-contact errors, failures
 * and the closing result, with loading mapped onto BaseView progress.
 */
package app.conversation;

import app.model.BinderUpdate;
import app.model.Room;
import app.model.UserRelation;

import app.mvp.BaseView;

public interface InviteEditView extends BaseView {
    void finishWithResult(boolean isSuccess);

    void showMemberInfo(Room room, UserRelation relation);

    void showEmailExists(BinderUpdate bizGroupMember);

    void showPhoneExists(BinderUpdate bizGroupMember);

    void showError(int errorCode);

    default void showLoading() {
        showProgress();
    }

    default void hideLoading() {
        hideProgress();
    }

}
