package utils;

import app.util.UserCapUtil;

/** The plan's limit of members in a meet or conversation. */
public final class MemberLimitUtil {
    private MemberLimitUtil() {
    }

    /**
     * True when count members already reach the limit (nobody more may be invited); with notify
     * the limit listener hears of it.
     */
    public static boolean checkLimit(boolean notify, int count) {
        long max = UserCapUtil.getBoardUsersMax();
        if (max <= 0 || count < max) return false;
        if (notify) UserCapUtil.exceedsBoardUsersLimit(count);
        return true;
    }
}
