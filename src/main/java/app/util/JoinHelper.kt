package app.util

import android.content.Context
import app.model.UserBinder

/**
 * Gives the host app the first chance at joining a meet (its own meeting client, a check of its
 * own): a join the host's interceptor takes is not joined by the app.
 */
object JoinHelper {
    /** The host's handling of a join; true when it took the join. */
    fun interface Interceptor {
        fun onJoin(meet: UserBinder?, context: Context?): Boolean
    }

    @Volatile
    private var interceptor: Interceptor? = null

    /** True when the host has handled the join itself. */
    @JvmStatic
    fun handleJoin(meet: UserBinder?, context: Context?): Boolean = interceptor?.onJoin(meet, context) == true

    /** Joins directly when the host takes the join; false leaves it to the app's own join. */
    @JvmStatic
    @JvmOverloads
    fun tryJoin(
        userBinder: UserBinder?, context: Context?, forceWeb: Boolean = false, passcode: String? = null,
        password: String? = null, token: String? = null
    ): Boolean = handleJoin(userBinder, context)

    /** The same, with what the guest typed (the host's interceptor sees the meet only). */
    @JvmStatic
    fun handleJoin(meet: UserBinder?, context: Context?, email: String?, name: String?, password: String?, sessionKey: String?): Boolean =
        handleJoin(meet, context)

    /** The binder screen's join of a meet from the calendar: true when the host took it. */
    @JvmStatic
    fun interceptJoin(meet: UserBinder?, context: Context?): Boolean = handleJoin(meet, context)
}
