package callsession;

import java.util.List;

import app.call.CallStatus;
import app.callback.CompletionListener;
import media.MediaInfo;
import model.CallPeer;

/** A telephony call session (PBX or SIP): its status, the people on it, and hanging up. */
public interface CallSession {
    /** How the connection of the session stands. */
    enum CallSessionState { CONNECTING, CONNECTED, RECONNECTING, RECONNECTED, RECONNECT_FAILED, RECONNECT_TIMEOUT, DISCONNECTED }

    CallStatus getStatus();

    List<CallPeer> getPeers();

    /** The meet the call runs on, or null before it has one. */
    MediaInfo getMediaInfo();

    /** Sends a keypad tone (0-9, * or #). */
    void sendDtmf(char code);

    /** Hangs up; the listener (may be null) gets the ended call's id. */
    void hangup(CompletionListener<String> listener);
}
