package app.limit;

/** A limit listener that is also told of a meeting's duration limit and of a user's session limit. */
public interface TimeLimitListener extends LimitListener {
    void onMeetDurationLimitReached(long max);

    void onUserSessionLimitReached(String userId, long max);
}
