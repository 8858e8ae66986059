/*
 * Result callback for the social-network invitation that onAvatarClick sends for non-zero social
 * types. On success it passes true to showConversation. On failure it passes false and opens an
 * error dialog whose retry reruns onAvatarClick with the same anchor.
 */
package app.conversation;

import android.view.View;

import app.meet.ResultCallback;

class ViewActionCallback implements ResultCallback<Void> {
    final ConversationSettingsPresenter presenter;
    final View anchorView;

    ViewActionCallback(ConversationSettingsPresenter presenter, View anchorView) {
        this.presenter = presenter;
        this.anchorView = anchorView;
    }

    @Override
    public void onSuccess(Void unused) {
        // Nothing is shown if the view was detached.
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, true);
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, false);
            presenter.view.showErrorDialog(errorCode, new ViewActionRetryListener(this));
        }
    }
}
