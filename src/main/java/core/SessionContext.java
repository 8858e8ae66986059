package core;

import app.meet.SessionManager;
import app.model.User;

/** The signed-in user's session, for code that only needs who is signed in. */
public final class SessionContext {
    private static final SessionContext INSTANCE = new SessionContext();

    public static SessionContext getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return SessionManager.getInstance().getCurrentUser();
    }
}
