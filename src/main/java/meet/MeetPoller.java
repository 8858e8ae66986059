package meet;

import app.meet.StatusPoller;

/**
 * Watches the signed-in user's status in one meet: start subscribes a listener to the meet,
 * refresh asks for the status now, stop ends the watching.
 */
public interface MeetPoller {

    /** What the watching finds; a not-joined result also carries the RSVP status and its time. */
    interface Listener extends StatusPoller.Listener {
        void onUserNotJoin(int status, long updatedTime);

        void onRsvpStatusChanged(int status);

        @Override
        default void onUserNotJoined(int status, long updatedTime) {
            onUserNotJoin(status, updatedTime);
        }
    }

    void start(String meetKey, Listener listener);

    void refresh();

    void stop();
}
