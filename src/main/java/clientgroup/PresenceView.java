package clientgroup;

import app.meet.PresenceApi.PresenceStatus;

/** A screen that shows the signed-in user's own presence. */
public interface PresenceView {

    void updatePresence(PresenceStatus presence);
}
