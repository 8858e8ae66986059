package app.session;

import app.call.CallStatus;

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
}
