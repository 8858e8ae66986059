package app.actions

import app.model.Room
import app.sort.SortType

/** The actions of one conversation, split into your turn, pending and done. */
interface ActionsInteractor {
    fun start(room: Room?, callback: ActionsCallback)
    fun setSortType(sortType: SortType)
    fun sortBy(sortType: SortType)
    fun incrementIndex(isTurn: Boolean)
    fun showDoneOnly()
    fun reorder(order: IntArray?, isComplete: Boolean, callback: ActionsCallback)
    fun release()
    fun loadDetails()

    interface ActionsCallback {
        fun showActions(
            yourTurn: List<ActionEntity>,
            pending: List<ActionEntity>,
            hasDone: Boolean,
            pendingHasMore: Boolean = false,
            yourTurnHasMore: Boolean = false
        )

        fun showCompleted(done: List<ActionEntity>, reload: Boolean)
    }
}
