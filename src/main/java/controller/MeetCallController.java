package controller;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.call.CallStatus;
import app.callback.CompletionListener;
import app.session.MeetResult;

/**
 * An audio call held as a meet in the app (no telephony underneath): its status follows the meet,
 * and hanging up leaves the meet.
 */
public class MeetCallController implements MeetResult {
    private CallStateListener listener;

    @Override
    public void setListener(CallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public CallStatus getCallStatus() {
        return LiveMeetManager.getInstance().isInSession() ? CallStatus.CONNECTED : CallStatus.ENDED;
    }

    @Override
    public void hangup(CompletionListener<String> done) {
        String meetId = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeetGently(new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (listener != null) listener.onCallEnded(MeetCallController.this);
                if (done != null) done.onSuccess(meetId);
            }

            @Override
            public void onError(com.belrazo.meetsdk.MeetError error) {
                if (done != null) done.onError(error.getCode(), error.getMessage());
            }
        });
    }
}
