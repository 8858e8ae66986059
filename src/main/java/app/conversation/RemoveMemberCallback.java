package app.conversation;

import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.model.BinderMember;
import app.util.BinderUtil;

/**
 * Result of addMember. On success the owner-delegate setting is fetched unless the room is
 * restricted. On error the view offers a retry.
 */
class RemoveMemberCallback implements ResultCallback<Void> {
    final MemberListPresenter presenter;
    final BinderMember member;

    @Override
    public void onSuccess(Void result) {
        Log.i(MemberListPresenter.TAG, "removeMember: completed");
        if (presenter.dataSource != null && BinderUtil.isNotRestricted(presenter.model)) {
            presenter.dataSource.fetchSettings(new OwnerCapCallback(this));
        }
    }

    RemoveMemberCallback(MemberListPresenter presenter, BinderMember member) {
        this.presenter = presenter;
        this.member = member;
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        Log.e(MemberListPresenter.TAG, "removeMember: errorCode={}, message={}", errorCode,
                errorMsg);
        if (presenter.view != null) {
            presenter.view.showOption(errorCode, new RetryRemoveListener(this));
        }
    }
}
