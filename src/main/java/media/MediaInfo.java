package media;

import app.model.UserBinder;

/** A meeting handed to the host app (to join, view or edit): its entry, session key and topic. */
public class MediaInfo {
    private final UserBinder meet;

    public MediaInfo(UserBinder meet) {
        this.meet = meet;
    }

    public UserBinder getMeet() {
        return meet;
    }

    public String getSessionKey() {
        return meet.getMeetSessionKey();
    }

    public String getTopic() {
        return meet.getMeetTopic();
    }

    /** The name the meeting is shown under: its topic. */
    public String getName() {
        return getTopic();
    }
}
