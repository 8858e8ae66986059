package app.conversation;

import com.belrazo.util.Log;

import app.meet.ResultCallback;

import app.util.BinderUtil;

import app.model.BinderMember;

/**
 * Handles the result of removing one member, keeping the member so a retry can send the same
 * request again.
 */
class RemoveMemberCallback implements ResultCallback<Void> {

    final ConversationSettingsPresenter presenter;
    final BinderMember member;

    RemoveMemberCallback(ConversationSettingsPresenter presenter, BinderMember member) {
        this.presenter = presenter;
        this.member = member;
    }

    @Override
    public void onSuccess(Void unused) {
        Log.i("ConversationSettings", "removeMember: completed");

        // check owner capability after removing a member
        if (BinderUtil.isOwnerDelegateSupported(presenter.conversation)) {
            presenter.remoteApi.fetchSettings(new OwnerCapCallback(this));
        }
    }

    @Override
    public void onError3(int code, String message) {
        Log.e("ConversationSettings", "removeMember: errorCode={}, message={}", code, message);
        if (presenter.view != null) {
            presenter.view.showErrorDialog(code, new RemoveMemberRetryListener(this));
        }
    }
}
