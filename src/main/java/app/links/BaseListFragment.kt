package app.links

import android.view.View
import app.model.User
import base.BaseFragment

/**
 * A screen about a user (their profile card, their progress): it names the user by their job
 * title where they have one.
 */
open class BaseListFragment : BaseFragment() {

    /** Shown in place of the list when there is nothing to list. */
    protected var emptyView: View? = null

    /** How the screen lists its items; a subclass picks its mode in onCreate. */
    protected var displayMode = 0

    open fun showEmptyView(visible: Boolean) {
        emptyView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        /** The user's job title, null when they have none. */
        @JvmStatic
        fun getTitle(user: User?): String? = user?.title?.takeIf { it.isNotBlank() }
    }
}
