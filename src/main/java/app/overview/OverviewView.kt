package app.overview

import app.meet.ItemService2.FeedItem
import app.mvp.BaseView

/** The overview home screen: recent files and the actions waiting, as the presenter gathers them. */
interface OverviewView : BaseView {
    fun showLoading()

    fun hideLoading()

    fun showFiles(files: List<FeedItem>)

    /** The actions shown (your turn first), and how many wait for the user in all. */
    fun showActions(actions: List<FeedItem>, totalCount: Int)

    /** Loads the lists again (after a change elsewhere). */
    fun reloadList()

    fun showActionSuccess()

    fun showActionError(code: Int, message: String?)
}
