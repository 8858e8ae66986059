package app.meetconfig;

import app.core.AppContext;

/** Meet settings of this app: whether a join first queries the meet from the service. */
public final class MeetConfig {
    private MeetConfig() {
    }

    /** On unless the app's preferences turn it off (key "meet_query_enabled"). */
    public static boolean isQueryMeetEnabled() {
        return AppContext.getAppContext().getSharedPreferences("meet_config", 0).getBoolean("meet_query_enabled", true);
    }
}
