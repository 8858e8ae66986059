package call;

import app.model.UserBinder;
import permission.MeetPermission;

/** A request to join a meet's audio call, carrying what the user may do in that meet. */
public class MeetCallRequest extends MeetPermission {
    public MeetCallRequest(UserBinder meet) {
        super(meet);
    }

    /** Whether the call may bring video. */
    public Config getConfig() {
        return new Config(getVideoPermission().isAllowed());
    }

    public static class Config {
        private final boolean enabled;

        Config(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
