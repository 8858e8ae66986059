/*
 * Result callback for the server invitation resend that
 * ConversationSettingsPresenter.onAvatarClick starts. On success it passes true to the view's
 * showConversation. On failure it passes false and opens an error dialog whose retry runs
 * onAvatarClick again with the same anchor view.
 */
package app.conversation;

import android.view.View;

import app.meet.ResultCallback;

class BinderViewCallback implements ResultCallback<String> {
    final ConversationSettingsPresenter presenter;
    final View anchorView;

    BinderViewCallback(ConversationSettingsPresenter presenter, View anchorView) {
        this.presenter = presenter;
        this.anchorView = anchorView;
    }

    @Override
    public void onSuccess(String s) {
        // Nothing is shown if the view was detached before the reply arrived.
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, true);
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, false);
            presenter.view.showErrorDialog(errorCode, new BinderViewRetryListener(this));
        }
    }
}
