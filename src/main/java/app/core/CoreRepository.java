package app.core;

import app.meet.SessionManager;

/** The core's state as screens shown before sign-in read it: the session of the app's portal. */
public final class CoreRepository {
    private static final CoreRepository INSTANCE = new CoreRepository();

    public static CoreRepository getInstance() {
        return INSTANCE;
    }

    public SessionManager getSession() {
        return SessionManager.getInstance();
    }
}
