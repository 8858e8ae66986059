package app.meet;

import app.core.ClientFactory;
import app.model.BinderMember;

/**
 * The signed-in user's defaults: the notification level new boards get, and the current user.
 */
public final class SessionManager2 {
    private static final SessionManager2 INSTANCE = new SessionManager2();

    private SessionManager2() {
    }

    public static SessionManager2 getInstance() {
        return INSTANCE;
    }

    public BinderMember getCurrentUser() {
        return SessionManager.getInstance().getCurrentUser();
    }

    /** The level set in the user's settings ("default_notification_level"), 0 (all) when unset. */
    public int getDefaultNotificationLevel() {
        return (int) ClientFactory.getApiClient().getLongProperty(
                SessionManager.getInstance().getUserId(), "", "default_notification_level");
    }
}
