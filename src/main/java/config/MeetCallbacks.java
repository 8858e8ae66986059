package config;

/** The host app's hooks into how meets go: told when the user's meet has ended. */
public final class MeetCallbacks {
    /** Told the id of a meet that has ended. */
    public interface EndListener {
        void onMeetEnded(String meetId);
    }

    private static EndListener endListener;

    private MeetCallbacks() {
    }

    public static EndListener getEndListener() {
        return endListener;
    }
}
