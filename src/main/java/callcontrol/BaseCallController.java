package callcontrol;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.util.Log;

import app.callback.CompletionListener;
import app.session.MeetResult;
import callsession.CallSession;
import peer.Peer;

/**
 * What every one-to-one call controller shares: the telephony session under the call, its
 * connection state, hanging up, and ending the call when the other side has left.
 */
public abstract class BaseCallController implements MeetResult {
    private static final String TAG = "BaseCallController";

    protected CallSession callSession;
    /** Set once the user hangs up, so the session ending after it is not reported as dropped. */
    protected boolean hangingUp;
    private CallSession.CallSessionState connectionState = CallSession.CallSessionState.CONNECTING;
    private boolean established;

    protected BaseCallController(CallSession callSession) {
        this.callSession = callSession;
    }

    /** The user cancels the call before it is answered. */
    public abstract void onCancel(CompletionListener<Void> listener);

    /** Ends the call by itself when nobody answers in time. */
    protected abstract void startRingTimeout();

    /** Hangs up the telephony session, then lets go of the call. */
    public void hangup2(CompletionListener<String> listener) {
        hangingUp = true;
        CallSession session = callSession;
        release();
        if (session != null) {
            session.hangup(listener);
        } else if (listener != null) {
            listener.onError(404, "no call session");
        }
    }

    @Override
    public void hangup(CompletionListener<String> listener) {
        hangup2(listener);
    }

    @Override
    public CallSession getSession() {
        return callSession;
    }

    @Override
    public Peer getPeer() {
        return null;
    }

    /** The call screen is up: an unanswered call now rings until its timeout. */
    @Override
    public void onEnterCall() {
        if (!established) {
            startRingTimeout();
        }
    }

    /** The host opens the meet the call runs on, and the call rings. */
    protected void startMeetSession() {
        Log.i(TAG, "startMeetSession: in meet={}", LiveMeetManager.isMeetInProgress());
        startRingTimeout();
    }

    protected void release() {
        callSession = null;
    }

    /** The other side answered. */
    protected void onCallEstablished() {
        established = true;
    }

    /**
     * Someone left the meet; the call is over (true) once the user is alone in it, and it is
     * released then.
     */
    protected boolean onRosterLeft() {
        if (getRosterCount() <= 1) {
            onSessionEnded();
            return true;
        }
        return false;
    }

    public void onSessionEnded() {
        release();
    }

    public void onConnectionStateChanged(CallSession.CallSessionState state) {
        connectionState = state;
        if (state == CallSession.CallSessionState.DISCONNECTED && !hangingUp) {
            Log.w(TAG, "call session dropped");
        }
    }

    /** True while the session is connected (again). */
    protected boolean isConnected() {
        return connectionState == CallSession.CallSessionState.CONNECTED
                || connectionState == CallSession.CallSessionState.RECONNECTED;
    }

    /** A meet event: once the meet is over, so is the call. */
    protected void handleDualEvent(MeetEventBus.DualMeetEvent event) {
        if (!LiveMeetManager.isMeetInProgress()) {
            onSessionEnded();
        }
    }

    protected int getRosterCount() {
        return LiveMeetManager.isMeetInProgress() ? LiveMeetManager.getInstance().getRosterCount() : 0;
    }

    /** The people on the call: on its telephony session, else in the meet. */
    protected int getParticipantCount() {
        if (callSession != null && callSession.getPeers() != null) {
            return callSession.getPeers().size();
        }
        return getRosterCount();
    }
}
