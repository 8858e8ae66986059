/*
 * Result of the block request sent by MemberListPresenter.removeMember. Success hides the progress
 * indicator; failure hides it and offers an option whose listener sends the same request for the
 * same member.
 */
package app.conversation;

import app.meet.ResultCallback;
import app.model.BinderMember;

class AddMemberCallback implements ResultCallback<Void> {
    final MemberListPresenter presenter;
    final BinderMember member;

    @Override
    public void onSuccess(Void result) {
        presenter.view.hideProgress();
    }

    AddMemberCallback(MemberListPresenter presenter, BinderMember member) {
        this.presenter = presenter;
        this.member = member;
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        presenter.view.hideProgress();
        presenter.view.showOption(errorCode, new RetryAddMemberListener(this));
    }
}
