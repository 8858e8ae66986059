package util;

import app.config.StringRes;
import app.meet.PresenceApi;

/** Labels of presence statuses. */
public final class PresenceUtil {

    private PresenceUtil() {
    }

    /** The label of a status code; an out-of-office presence with an end time reads the same. */
    public static int getStatusTextRes(int status, PresenceApi.PresenceStatus presence) {
        switch (status) {
            case PresenceApi.STATUS_ONLINE:
                return StringRes.presence_status_available;
            case PresenceApi.STATUS_BUSY:
                return StringRes.presence_status_busy;
            case PresenceApi.STATUS_DND:
                return StringRes.do_not_disturb;
            case 400:
                return StringRes.presence_status_ooo;
            default:
                return StringRes.presence_status_offline;
        }
    }
}
