package sip;

import callsession.CallSession;

/** The Sip phone call going on, if any: the telephony session the call screens and the meet watch. */
public final class SipCallManager {
    private static final SipCallManager INSTANCE = new SipCallManager();

    private CallSession activeCall;

    public static SipCallManager getInstance() {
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
