package session;

import app.session.MeetResult;

/** The call the user is in, as the join gave it back. */
public final class CallSessionManager {
    private static final CallSessionManager INSTANCE = new CallSessionManager();
    private MeetResult activeCall;

    public static CallSessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setActiveCall(MeetResult call) {
        activeCall = call;
    }

    public synchronized MeetResult getActiveCall() {
        return activeCall;
    }
}
