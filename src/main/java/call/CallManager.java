package call;

import model.MeetBinderObject;

/** Keeps the meet that is ringing (or being answered) on this device, one at a time. */
public final class CallManager {
    private static final CallManager INSTANCE = new CallManager();

    private MeetBinderObject currentMeet;

    private CallManager() {
    }

    public static CallManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setCurrentMeet(MeetBinderObject meet) {
        currentMeet = meet;
    }

    public synchronized MeetBinderObject getCurrentMeet() {
        return currentMeet;
    }
}
