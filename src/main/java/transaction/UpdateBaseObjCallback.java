/*
 * Handles the base object update in the middle of resetTransaction's chain: success runs the given
 * runnable, which starts the reopen, while failure logs, hides the view's progress and ends the
 * chain.
 */
package transaction;

import com.belrazo.util.Log;

import app.meet.ResultCallback;

class UpdateBaseObjCallback implements ResultCallback<Boolean> {
    final TransactionPresenter presenter;
    final Runnable runnable;

    UpdateBaseObjCallback(TransactionPresenter presenter, Runnable runnable) {
        this.presenter = presenter;
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(Boolean success) {
        Log.d("TransactionContract", "updateBaseObj: success");
        // runnable must be non-null, because it is run without a check.
        runnable.run();
    }

    @Override
    public void onError3(int errorCode, String error) {
        Log.e("TransactionContract", "updateBaseObj: errorCode={}, message={}", errorCode, error);
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }
}
