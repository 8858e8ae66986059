package app.user;

public interface UserProvider {
    /** The provider of the signed-in user: the session. */
    static UserProvider get() {
        return app.meet.SessionManager.getInstance();
    }

    static UserProvider getInstance() {
        return get();
    }
}
