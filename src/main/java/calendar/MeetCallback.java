/*
 * Answers the invite sent by ContactGroupCallback. Either outcome dismisses the presenter's
 * loading state if a view is attached; an error is also logged, and its code is passed to
 * UserCapUtil's session user limit check.
 */
package calendar;

import app.util.UserCapUtil;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MeetSdkError;
import com.belrazo.util.Log;

class MeetCallback implements ApiCallback<Void> {
    final ContactGroupCallback callback;

    MeetCallback(ContactGroupCallback callback) {
        this.callback = callback;
    }

    @Override // com.belrazo.meetsdk.ApiCallback
    public void onSuccess(Void aVoid) {
        if (this.callback.presenter.view != null) {
            this.callback.presenter.view.dismissLoading();
        }
    }

    @Override // com.belrazo.meetsdk.ApiCallback
    public void onError(MeetSdkError e) {
        if (this.callback.presenter.view != null) {
            this.callback.presenter.view.dismissLoading();
        }
        // Uses the presenter's tag, so these logs group with the presenter's own.
        Log.e(MeetMemberPresenter.TAG, "onError called with: errorCode = {}, message = {}", Integer.valueOf(e.getErrorCode()), e.getMessage());
        UserCapUtil.checkSessionUsersLimitByCode(e.getErrorCode());
    }
}
