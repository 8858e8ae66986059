package app.session;

import app.call.CallStatus;
import app.callback.CompletionListener;
import com.belrazo.util.Log;
import callsession.CallSession;
import media.MediaInfo;
import peer.Peer;

/**
 * A call session in progress (a one-to-one call on top of a meet), as the call screens drive and
 * watch it: its status, and a listener told of its start, status changes, reconnects and end.
 */
public interface MeetResult {

    /** Told how the call session goes. */
    interface CallStateListener {
        void onStarted();

        void onSessionEnded(MeetResult session);

        void onCallStateChanged(CallStatus state);

        void onReconnecting(MeetResult session);

        void onReconnected(MeetResult session);

        void onReconnectFailed(MeetResult session);

        /** The call ended; by default the same as the session ending. */
        default void onCallEnded(MeetResult session) {
            onSessionEnded(session);
        }
    }

    void setListener(CallStateListener listener);

    default void setCallStateListener(CallStateListener listener) {
        setListener(listener);
    }

    /** The call's status, or null when the session has no call. */
    CallStatus getCallStatus();

    default CallStatus getStatus() {
        return getCallStatus();
    }

    /** The telephony session under the call (PBX or SIP), or null for a call in the app only. */
    default CallSession getSession() {
        return null;
    }

    /** The meet the call runs on, as its telephony session has it. */
    default MediaInfo getMediaInfo() {
        CallSession session = getSession();
        return session != null ? session.getMediaInfo() : null;
    }

    /** The other side of a one-to-one call; null when the call has no single peer. */
    default Peer getPeer() {
        return null;
    }

    /** Hangs the call up through its telephony session; the listener gets the ended call's id. */
    default void hangup(CompletionListener<String> listener) {
        CallSession session = getSession();
        if (session != null) {
            session.hangup(listener);
        } else if (listener != null) {
            listener.onError(404, "no call session to hang up");
        }
    }

    /** The call screen is up: a ringing call now counts as entered. */
    default void onEnterCall() {
        if (getCallStatus() == CallStatus.RINGING) {
            Log.i("MeetResult", "call entered while ringing");
        }
    }

    /** Sends a keypad tone on the telephony session. */
    default void sendDtmfCode(char code) {
        CallSession session = getSession();
        if (session != null) {
            session.sendDtmf(code);
        }
    }
}
