package app.workspace

import android.os.Bundle
import android.view.View
import app.links.BaseListFragment

/**
 * A list fragment that sets display mode 5 when created and keeps its empty view hidden, whatever
 * visibility is requested.
 */
class ProgressFragment : BaseListFragment() {

    override fun showEmptyView(visible: Boolean) {
        emptyView?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayMode = 5
    }
}
