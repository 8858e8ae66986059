package app.pbx;

import com.belrazo.util.Log;

import app.call.CallRecord;
import app.call.CallStatus;
import app.callback.CompletionListener;
import app.meet.CallLogService;
import app.meet.SessionManager;
import callrecord.CallRecordMapper;
import org.greenrobot.eventbus.EventBus;
import ui.call.CallStateManager;

/**
 * Answers incoming one-to-one calls on this device: rejecting one marks it DECLINED in the signed-in
 * user's call log, so the caller's side sees the call declined, and stops it ringing here (the
 * CallStateManager.Callback event it posts closes the ringer).
 */
public class CallController {
    private static final String TAG = "CallController";
    private static CallController instance;

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController();
        }
        return instance;
    }

    /**
     * Declines the call. Fails with 404 for no call. The ringing call is forgotten at once; the
     * listener hears when the call log has it declined.
     */
    public void rejectCall(CallRecord call, CompletionListener<Void> listener) {
        if (call == null) {
            if (listener != null) {
                listener.onError(404, "no call to reject");
            }
            return;
        }
        Log.i(TAG, "rejectCall: call={}", call);
        call.setStatus(CallStatus.DECLINED);
        if (CallStateManager.getInstance().getLastRingCall() == call) {
            CallStateManager.getInstance().setLastRingCall(null);
        }
        new CallLogService(SessionManager.getInstance().getCurrentUser())
                .setTaskStatus(CallRecordMapper.toCallLog(call), CallStatus.DECLINED.getCode(), new CompletionListener<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // The call's screens hear it declined (CallPresenterImpl closes the ringer).
                        EventBus.getDefault().post(CallStateManager.getInstance().new Callback(call));
                        if (listener != null) listener.onCompleted(result);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (listener != null) listener.onError(errorCode, errorMsg);
                    }
                });
    }
}
