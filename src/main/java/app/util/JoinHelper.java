package app.util;

import android.content.Context;

import app.model.UserBinder;

/**
 * Gives the host app the first chance at joining a meet (its own meeting client, a check of its
 * own): a join the host's interceptor takes is not joined by the app.
 */
public final class JoinHelper {
    /** The host's handling of a join; true when it took the join. */
    public interface Interceptor {
        boolean onJoin(UserBinder meet, Context context);
    }

    private static volatile Interceptor interceptor;

    private JoinHelper() {
    }

    public static void setInterceptor(Interceptor value) {
        interceptor = value;
    }

    /** True when the host has handled the join itself. */
    public static boolean handleJoin(UserBinder meet, Context context) {
        Interceptor current = interceptor;
        return current != null && current.onJoin(meet, context);
    }
}
