package app.core;

import app.links.DialogUtils;
import app.meet.SessionManager;

/**
 * The app's core as the member and contact screens reach it: the contacts at hand, the session's
 * call permission and the signed-in user.
 */
public final class AppCore {
    private static final AppCore INSTANCE = new AppCore();
    private final Session session = new Session();

    private AppCore() {
    }

    public static AppCore getInstance() {
        return INSTANCE;
    }

    /** The contacts and org members known to the app (users looked up by id). */
    public ContactDirectory getContactManager() {
        return AppContext.getInstance().getContactDirectory();
    }

    public Session getSession() {
        return session;
    }

    /** The signed-in user's session (its current user). */
    public SessionManager getUserManager() {
        return SessionManager.getInstance();
    }

    public static final class Session {
        /** Whether the user may start a call now (else the call goes out without the call-now screen). */
        public boolean isCallAllowed() {
            return DialogUtils.isCallAllowed();
        }
    }
}
