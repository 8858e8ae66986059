package account;

import app.meet.SessionManager;
import app.model.Group2;

/** The signed-in user's session as the meet screens ask about it: their org's settings. */
public final class UserContext {
    private static final UserContext INSTANCE = new UserContext();

    public static UserContext getInstance() {
        return INSTANCE;
    }

    public UserContext getUserSession() {
        return this;
    }

    public Group2 getOrgSettings() {
        return SessionManager.getInstance().getOrg();
    }
}
