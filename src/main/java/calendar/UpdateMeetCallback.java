/*
 * Receives the binder fetched for a new meet session. While the presenter's model still exists and
 * the title is non-empty, it passes the binder to createBinder with the title, the notify flag and
 * the binder's own waiting room setting; errors from that call go to UpdateMeetErrorCallback.
 */
package calendar;

import android.text.TextUtils;

import app.meet.ResultCallback;
import app.model.UserBinder;

class UpdateMeetCallback implements ResultCallback<UserBinder> {
    final ContactGroupCallback contactGroup;

    UpdateMeetCallback(ContactGroupCallback contactGroup) {
        this.contactGroup = contactGroup;
    }

    @Override // app.meet.ResultCallback
    public void onSuccess(UserBinder userBinder) {
        if (this.contactGroup.presenter.model != null && !TextUtils.isEmpty(this.contactGroup.title)) {
            this.contactGroup.presenter.model.createBinder(userBinder, null, 0L, 0L, null, this.contactGroup.title, this.contactGroup.notify, null, null, null, false, false, userBinder.isWaitingRoomEnabled(), new UpdateMeetErrorCallback(this));
        }
    }

    @Override // app.meet.ResultCallback
    public void onError(int errorCode, String err) {
    }
}
