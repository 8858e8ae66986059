/*
 * Result callback for the presenter's addMember request. Both outcomes hide the progress
 * indicator, and failure also opens an error dialog whose retry sends the same member to addMember
 * again.
 */
package app.conversation;

import app.meet.ResultCallback;

import app.model.BinderMember;

class MemberActionCallback implements ResultCallback<Void> {
    final ConversationSettingsPresenter presenter;
    /**
     * The member is kept so that a retry can resend it.
     */
    final BinderMember member;

    MemberActionCallback(ConversationSettingsPresenter presenter, BinderMember member) {
        this.presenter = presenter;
        this.member = member;
    }

    @Override
    public void onSuccess(Void unused) {
        // hide progress indicator
        presenter.view.hideProgress();
    }

    @Override
    public void onError3(int errorCode, String s) {
        // hide progress indicator
        presenter.view.hideProgress();

        // show error dialog
        presenter.view.showErrorDialog(errorCode, new MemberActionRetryListener(this));
    }
}
