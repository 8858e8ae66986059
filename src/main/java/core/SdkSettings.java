package core;

import app.core.OrgSettings;
import app.meet.SessionManager;

/** Settings of the app as the org configures it. */
public final class SdkSettings {
    private SdkSettings() {
    }

    /** Meet reminders are turned off for the org. */
    public static boolean isRemindDisabled() {
        OrgSettings org = SessionManager.getInstance().getOrgConfig();
        return org != null && org.isEnabled("meet_reminder_disabled");
    }
}
