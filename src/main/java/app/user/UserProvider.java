package app.user;

import app.meet.SessionManager;

public interface UserProvider {
    /** The provider of the signed-in user: the session. */
    static UserProvider get() {
        return SessionManager.getInstance();
    }

    static UserProvider getInstance() {
        return get();
    }
}
