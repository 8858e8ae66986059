package xf;

import app.meet.SessionManager;
import app.model.User;

/** The signed-in user's profile as the screens show it. */
public class UserProfileManager {
    public static User getCurrentUser() {
        return SessionManager.getInstance().getCurrentUser();
    }
}
