package meetutil;

import app.model.UserBinder;

/** Rules of meets as the meet screen applies them. */
public final class MeetUtils {
    private MeetUtils() {
    }

    /** A private meet may invite people privately (only those invited get in). */
    public static boolean canInvitePrivately(UserBinder meet) {
        return meet != null && meet.isPrivate();
    }
}
