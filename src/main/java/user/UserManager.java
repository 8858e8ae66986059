package user;

import app.meet.SessionManager;

/** The signed-in user's session, for the screens that reach it through this name. */
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public SessionManager getSession() {
        return SessionManager.getInstance();
    }
}
