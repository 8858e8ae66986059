package app.meet;

/**
 * Polls the service for the signed-in user's status in a meeting and reports changes.
 */
public interface StatusPoller {

    /** What the poll finds. */
    interface Listener {
        void onUserNotJoined(int status, long updatedTime);

        void onUserJoined();

        void onUserDeclined();

        void onMeetEnded();
    }

    void subscribe(String meetKey, Listener listener);

    void poll();

    void stop();

    void release();
}
