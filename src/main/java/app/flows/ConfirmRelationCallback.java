/*
 * Second step when calling a contact who has no binder yet. On success it logs the new binder id
 * and queries that binder, passing itself to QueryBinderCallback so the contact and presenter stay
 * reachable. On error it shows the presenter's empty state and hides the busy indicator, but only
 * while a view is attached.
 */
package app.flows;

import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.model.UserRelation;
import app.meet.BinderService;

class ConfirmRelationCallback implements ResultCallback<String> {
    final UserRelation contact;
    final DashboardPresenter presenter;

    ConfirmRelationCallback(DashboardPresenter presenter, UserRelation contact) {
        this.presenter = presenter;
        this.contact = contact;
    }

    @Override
    public void onSuccess(String binderId) {
        Log.d("DashboardPresenter", "confirmRelation: onCompleted binderId = {}", binderId);

        BinderService.getInstance().getBinderInteractor().queryBinder(binderId, new QueryBinderCallback(this));
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        Log.w("DashboardPresenter", "confirmRelation: errorCode = {}, message = {}", errorCode, errorMsg);
        if (presenter.view != null) {
            presenter.view.showEmptyState();
            presenter.view.hideBusy();
        }
    }
}
