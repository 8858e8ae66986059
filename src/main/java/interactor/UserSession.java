package interactor;

import app.meet.SessionManager;
import app.model.BinderMember;

/** The signed-in user's session, as the member screens and flows see it. */
public final class UserSession {
    private static final UserSession INSTANCE = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    /** The member record of whoever is signed in now. */
    public BinderMember getCurrentUser() {
        return SessionManager.getInstance().getCurrentUser();
    }
}
