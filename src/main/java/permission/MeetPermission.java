package permission;

import app.core.AppContext;
import app.model.UserBinder;

/** What the user may do in a meet: the org's capabilities as they apply to this meet. */
public class MeetPermission {
    /** One permission: allowed or not. */
    public static class Permission {
        private final boolean allowed;

        Permission(boolean allowed) {
            this.allowed = allowed;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }

    private final UserBinder meet;

    public MeetPermission(UserBinder meet) {
        this.meet = meet;
    }

    public UserBinder getMeet() {
        return meet;
    }

    public Permission getVideoPermission() {
        return new Permission(AppContext.getInstance().getCapabilityState().isVideoAllowed());
    }
}
