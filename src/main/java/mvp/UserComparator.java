package mvp;

import app.model.UserBinder;

/** Orders the binders shared with a user: the newest last feed first. */
public final class UserComparator {
    private UserComparator() {
    }

    public static int compare(UserBinder b1, UserBinder b2) {
        return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
    }
}
