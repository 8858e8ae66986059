package meetutil;

import app.config.StringRes;
import app.meet.PresenceApi;

/** How a presence reads on the meet screen. */
public final class PresenceUtils {
    private PresenceUtils() {
    }

    /** The string resource of the presence code (the custom text is shown elsewhere). */
    public static int getStatusText(int statusCode, String statusText) {
        switch (statusCode) {
            case PresenceApi.STATUS_ONLINE:
                return StringRes.meet_presence_available;
            case PresenceApi.STATUS_BUSY:
                return StringRes.meet_presence_busy;
            case PresenceApi.STATUS_DND:
                return StringRes.do_not_disturb;
            case PresenceApi.STATUS_OUT_OF_OFFICE:
                return StringRes.meet_presence_out_of_office;
            default:
                return StringRes.meet_presence_offline;
        }
    }
}
