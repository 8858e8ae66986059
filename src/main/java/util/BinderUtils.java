package util;

import app.meet.SessionManager;
import app.model.Group2;

/** Feature switches of the signed-in user's org that the profile screens read. */
public final class BinderUtils {
    private BinderUtils() {
    }

    /** Meeting requests and the availability they are booked against are on for the org. */
    public static boolean isFeatureEnabled() {
        Group2 group = SessionManager.getInstance().getGroup();
        return group != null && group.isMeetRequestEnabled();
    }
}
