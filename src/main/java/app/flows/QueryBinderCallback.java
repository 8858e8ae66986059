/*
 * Last step of calling a contact who had no binder. It receives the binder queried by
 * ConfirmRelationCallback and starts an audio call with it through the presenter, reusing that
 * callback's contact. On error it shows the empty state and hides the busy indicator if a view is
 * attached.
 */
package app.flows;

import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.model.UserBinder;

class QueryBinderCallback implements ResultCallback<UserBinder> {
    final ConfirmRelationCallback confirmCallback;

    QueryBinderCallback(ConfirmRelationCallback callback) {
        confirmCallback = callback;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        Log.d("DashboardPresenter", "queryBinder() onCompleted, userBinder={}", userBinder);
        confirmCallback.presenter.startAudioCallWithPeer(userBinder, confirmCallback.contact);
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        Log.w("DashboardPresenter", "queryBinder() onError, errorCode={}, message={}", errorCode, errorMsg);
        if (confirmCallback.presenter.view != null) {
            confirmCallback.presenter.view.showEmptyState();
            confirmCallback.presenter.view.hideBusy();
        }
    }
}
