package app.model;

import app.meet.SessionManager;

public class UserTeam extends Team {

    /** A user's client group, known by its id alone (User.getClientTeams): a team of the signed-in user's org. */
    public UserTeam() {
        setObjectId(SessionManager.getCurrent().getOrgId());
    }

    public UserTeam(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
