package pbx;

import callsession.CallSession;

/** The Pbx phone call going on, if any: the telephony session the call screens and the meet watch. */
public final class PbxCallManager {
    private static final PbxCallManager INSTANCE = new PbxCallManager();

    private CallSession activeCall;

    public static PbxCallManager getInstance() {
        return INSTANCE;
    }

    public CallSession getActiveCall() {
        return activeCall;
    }

    /** The call now going on; null when it has ended. */
    public void setActiveCall(CallSession call) {
        activeCall = call;
    }
}
