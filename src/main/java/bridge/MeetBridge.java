package bridge;

/**
 * Tells the host app how the user's meet ends. A host app registers one with setInstance;
 * getInstance is null while none is registered.
 */
public abstract class MeetBridge {
    private static MeetBridge instance;

    public static MeetBridge getInstance() {
        return instance;
    }

    public static void setInstance(MeetBridge bridge) {
        instance = bridge;
    }

    /** The user left (or ended) the meet with this id. */
    public abstract void onMeetLeft(String meetId);

    /** Leaving the meet failed. */
    public abstract void onLeaveFailed(int code, String message);
}
