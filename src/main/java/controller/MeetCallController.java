package controller;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import app.api.ApiClient;
import app.call.CallRecord;
import app.call.CallStatus;
import app.callback.CompletionListener;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.session.MeetResult;
import callevent.CallEventBus;

/**
 * An audio call held as a meet in the app (no telephony underneath): its status follows the meet,
 * and hanging up leaves the meet. A call the user places rings until the peer answers or declines
 * it, which the service logs in the user's call log too.
 */
public class MeetCallController implements MeetResult {
    private CallStateListener listener;
    private final CallRecord call;

    public MeetCallController() {
        this(null);
    }

    /** Calls the user peerId (none: a call joined): it rings, and each status his side logs is posted. */
    public MeetCallController(String peerId) {
        ApiClient client = ClientFactory.getApiClient();
        call = peerId == null ? null : new CallRecord(0, client.getUserId(), null, peerId, null, true, null);
        if (call == null) return;
        call.setStatus(CallStatus.RINGING);
        ApiRequest logs = new ApiRequest("RETRIEVE_LIST");
        logs.setObjectId(client.getUserId());
        logs.addParam("property", "call_logs");
        client.subscribe(logs);
        client.subscribe(logs.getRequestId(), new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse update, String requestId) {
                for (ResponseData log : update.getData().getList("call_logs")) {
                    long code = peerId.equals(log.getString("peer_user_id")) ? log.getLong("call_status") : -1;
                    for (CallStatus status : CallStatus.values()) {
                        if (status.getCode() == code) {
                            call.setStatus(status);
                            CallEventBus.post(CallEventBus.CallEventType.CALL_STATE_CHANGED, status);
                        }
                    }
                }
                // nobody answered: the call ends, as hanging up ends it
                if (call.getState() == CallStatus.NO_ANSWER) LiveMeetManager.getInstance().endMeet2(null);
                if (call.getState().isTerminal()) client.unsubscribe(requestId);
            }
        });
    }

    /** The call the user placed, or null for one joined. */
    public CallRecord getCall() {
        return call;
    }

    @Override
    public void setListener(CallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public CallStatus getCallStatus() {
        if (!LiveMeetManager.getInstance().isInSession()) return CallStatus.ENDED;
        return call != null ? call.getState() : CallStatus.CONNECTED;
    }

    @Override
    public void hangup(CompletionListener<String> done) {
        String meetId = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeetGently(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (listener != null) listener.onCallEnded(MeetCallController.this);
                if (done != null) done.onSuccess(meetId);
            }

            @Override
            public void onError(MeetError error) {
                if (done != null) done.onError(error.getCode(), error.getMessage());
            }
        });
    }
}
