/*
 * Completes the reopen call that ends TransactionPresenter.resetTransaction's chain: success and
 * failure are both logged, and both hide the view's progress, so the chain ends with progress
 * hidden either way.
 */
package transaction;

import com.belrazo.util.Log;

import app.meet.ResultCallback;

class ReopenCallback implements ResultCallback<Void> {
    final TransactionPresenter presenter;

    ReopenCallback(TransactionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("TransactionContract", "reopen: success");
        // The view may have been detached while the reopen was running.
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }

    @Override
    public void onError3(int errorCode, String error) {
        Log.e("TransactionContract", "reopen: errorCode={}, message={}", errorCode, error);
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }
}
