package app.links

import app.model.User
import base.BaseFragment

/**
 * A screen about a user (their profile card, their progress): it names the user by their job
 * title where they have one.
 */
open class JalviMexEditPresenterImpl : BaseFragment() {

    companion object {
        /** The user's job title, null when they have none. */
        @JvmStatic
        fun getTitle(user: User?): String? = user?.title?.takeIf { it.isNotBlank() }
    }
}
