/*
 * Ends the chain started by UpdateMeetCallback: a failed createBinder is logged under the
 * presenter's tag, with its error code and message.
 */
package calendar;

import app.meet.ResultCallback;
import app.model.UserBinder;

import com.belrazo.util.Log;

class UpdateMeetErrorCallback implements ResultCallback<UserBinder> {
    final UpdateMeetCallback updateCallback;

    UpdateMeetErrorCallback(UpdateMeetCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override // app.meet.ResultCallback
    public void onSuccess(UserBinder userBinder) {
    }

    @Override // app.meet.ResultCallback
    public void onError(int errorCode, String err) {
        Log.e(MeetMemberPresenter.TAG, "onError updateMeet: errorCode = {}, message = {}", Integer.valueOf(errorCode), err);
    }
}
