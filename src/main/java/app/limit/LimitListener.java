package app.limit;

/** Told when the user's plan limits are reached (board members, meeting attendees). */
public interface LimitListener {
    void onLimitReached();

    void onSessionUsersLimitReached(long max, long count);
}
