package app.core;

import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Group2;

/** The signed-in user's org. */
public class OrgManager {
    public Group2 getOrg() {
        return SessionManager.getInstance().getOrg();
    }

    public Group2 getGroup() {
        return getOrg();
    }

    /** The org's live chat office-hours status (60: outside office hours), as the org keeps it. */
    public void readOfficeHourStatus(ResultCallback<Integer> callback) {
        callback.onSuccess((int) getOrg().getLong("office_hour_status"));
    }
}
