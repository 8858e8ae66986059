package meet;

import app.meet.MeetStatusPoller;

/**
 * Polls the meet status for the signed-in account: the request names no account, so the server
 * answers for the current session's domain.
 */
public class CurrentDomainMeetPoller extends MeetStatusPoller {
    public CurrentDomainMeetPoller() {
        super(null);
    }
}
