package app.conversation;

import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.model.BinderMember;
import app.util.BinderUtil;
import thirdparty.ThirdPartyResult;

/**
 * Result of removing one member, keeping the member so a retry can send the same request again.
 * Serves the member list (MemberListPresenter) and the settings screen
 * (ConversationSettingsPresenter); at most one of the two presenters is set. On success the
 * owner-delegate setting is fetched when it applies. On error the view offers a retry. Without a
 * presenter it is the result an embedding app reports after taking over the removal, only logged.
 */
class RemoveMemberCallback implements ResultCallback<Void>, ThirdPartyResult {
    final MemberListPresenter presenter;
    final ConversationSettingsPresenter settingsPresenter;
    final BinderMember member;

    @Override
    public void onSuccess(Void result) {
        if (presenter == null && settingsPresenter == null) {
            Log.i("ConversationSettings", "removeMember by third party: completed");
            return;
        }
        if (settingsPresenter != null) {
            Log.i("ConversationSettings", "removeMember: completed");

            // check owner capability after removing a member
            if (BinderUtil.isOwnerDelegateSupported(settingsPresenter.conversation)) {
                settingsPresenter.remoteApi.fetchSettings(new OwnerCapCallback(this));
            }
            return;
        }
        Log.i(MemberListPresenter.TAG, "removeMember: completed");
        if (presenter.dataSource != null && BinderUtil.isNotRestricted(presenter.model)) {
            presenter.dataSource.fetchSettings(new OwnerCapCallback(this));
        }
    }

    RemoveMemberCallback(MemberListPresenter presenter, BinderMember member) {
        this.presenter = presenter;
        this.settingsPresenter = null;
        this.member = member;
    }

    RemoveMemberCallback(BinderMember member) {
        this.presenter = null;
        this.settingsPresenter = null;
        this.member = member;
    }

    RemoveMemberCallback(ConversationSettingsPresenter presenter, BinderMember member) {
        this.presenter = null;
        this.settingsPresenter = presenter;
        this.member = member;
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        if (presenter == null && settingsPresenter == null) {
            Log.e("ConversationSettings", "removeMember by third party: errorCode={}, message={}", errorCode, errorMsg);
            return;
        }
        if (settingsPresenter != null) {
            Log.e("ConversationSettings", "removeMember: errorCode={}, message={}", errorCode, errorMsg);
            if (settingsPresenter.view != null) {
                settingsPresenter.view.showErrorDialog(errorCode, new RemoveMemberRetryListener(this));
            }
            return;
        }
        Log.e(MemberListPresenter.TAG, "removeMember: errorCode={}, message={}", errorCode,
                errorMsg);
        if (presenter.view != null) {
            presenter.view.showOption(errorCode, new RetryRemoveListener(this));
        }
    }
}
