/*
 * Process-wide holder of the current MeetResult session and of the call now ringing. It relays the
 * session's lifecycle callbacks as StateChange events on the default EventBus. setSession makes
 * this object the session's call-state listener; onSessionEnded posts ENDED, detaches that
 * listener, clears the session and resets reconnectCount. CallFragment reads the session through
 * getSession, and IncomingCallActivity sets and clears lastRingCall.
 */
package ui.call;

import android.os.Handler;

import com.belrazo.util.Log;

import app.call.CallRecord;
import app.call.CallStatus;
import app.session.MeetResult;

import org.greenrobot.eventbus.EventBus;

public class CallStateManager implements MeetResult.CallStateListener {
    private static final String TAG = "f";

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile CallStateManager instance;
    private MeetResult session;
    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking.
     */
    private volatile CallRecord lastRingCall;
    private int reconnectCount;
    private static Handler handler  = new Handler();

    public static CallStateManager getInstance() {
        if (instance == null) {
            synchronized (CallStateManager.class) {
                if (instance == null) {
                    instance = new CallStateManager();
                }
            }
        }
        return instance;
    }

    private CallStateManager() {
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onSessionEnded(MeetResult session) {
        // The event is posted before the session is cleared, so subscribers delivered
        // synchronously on the posting thread still see the old session through getSession().
        StateChange stateChange = new StateChange(session, State.ENDED);
        EventBus.getDefault().post(stateChange);
        // The stored session is cleared whether or not it is the same object as the session that
        // ended.
        if (this.session != null) {
            this.session.setCallStateListener(null);
            this.session = null;
        }
        reconnectCount = 0;
    }

    @Override
    public void onCallStateChanged(CallStatus state) {

    }

    @Override
    public void onReconnecting(MeetResult session) {
        StateChange stateChange = new StateChange(session, State.RECONNECTING);
        EventBus.getDefault().post(stateChange);
    }

    @Override
    public void onReconnected(MeetResult session) {
        StateChange stateChange = new StateChange(session, State.RECONNECTED);
        EventBus.getDefault().post(stateChange);
    }

    @Override
    public void onReconnectFailed(MeetResult session) {
        StateChange stateChange = new StateChange(session, State.RECONNECT_FAILED);
        EventBus.getDefault().post(stateChange);
    }

    public MeetResult getSession() {
        return session;
    }

    public void setSession(MeetResult session) {
        this.session = session;
        if (session != null) {
            // Registering here is what routes the session's callbacks into the on* methods above.
            session.setCallStateListener(this);
        }
    }

    public CallRecord getLastRingCall() {
        return lastRingCall;
    }

    public void setLastRingCall(CallRecord lastRingCall) {
        Log.i(TAG, "setLastRingCall: call={}", lastRingCall);
        this.lastRingCall = lastRingCall;
    }

    public enum State {
        MEET_STARTED,
        ENDED,
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
    }

    public static class StateChange {
        State state;
        private MeetResult session;

        public StateChange(MeetResult session, State state) {
            this.session = session;
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }

    /** Posted when a ringing call ended (declined here, canceled by the caller, or not answered): its screens close. */
    public class Callback {
        private final CallRecord call;

        public Callback(CallRecord call) {
            this.call = call;
        }

        public CallRecord getCall() {
            return call;
        }
    }
}
