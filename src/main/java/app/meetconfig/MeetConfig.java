package app.meetconfig;

import app.core.AppContext;
import app.model.UserBinder;

/** Meet settings of this app: whether a join first queries the meet from the service. */
public final class MeetConfig {
    private final UserBinder meet;

    private MeetConfig() {
        this(null);
    }

    /** The settings a meet of this binder starts with. */
    public MeetConfig(UserBinder meet) {
        this.meet = meet;
    }

    public Options getOptions() {
        return new Options(meet);
    }

    /** The meet's video options: on unless the app's preferences turn video off at start. */
    public static final class Options {
        private final UserBinder meet;

        Options(UserBinder meet) {
            this.meet = meet;
        }

        public boolean isEnabled() {
            return AppContext.getAppContext().getSharedPreferences("meet_config", 0).getBoolean("meet_video_enabled", true)
                    && (meet == null || !meet.isExternalMeet());
        }
    }

    /** On unless the app's preferences turn it off (key "meet_query_enabled"). */
    public static boolean isQueryMeetEnabled() {
        return AppContext.getAppContext().getSharedPreferences("meet_config", 0).getBoolean("meet_query_enabled", true);
    }
}
