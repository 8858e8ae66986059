package app.contacts

import android.view.View
import base.BaseFragment

/**
 * A list of the user's contacts, loaded pageSize at a time, with a progress view while a page
 * loads.
 */
open class ContactsFragment : BaseFragment() {
    protected var pageSize = 20
    protected var progressView: View? = null

    /** The first page (start) hides the progress view; later pages keep it for the next one. */
    open fun hideProgress(start: Boolean) {
        if (start) progressView?.visibility = View.GONE
    }
}
