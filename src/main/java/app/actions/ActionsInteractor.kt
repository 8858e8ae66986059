package app.actions

import app.model.Room
import app.sort.SortType

/** Loads a conversation's actions (to-dos, signatures, transactions) into your-turn, pending and done lists. */
interface ActionsInteractor {

    /** Where the lists go, each time they change. */
    interface ActionsCallback {
        fun showActions(
            yourTurn: List<ActionEntity>,
            pending: List<ActionEntity>,
            hasDone: Boolean,
            hasMorePending: Boolean = false,
            hasMoreYourTurn: Boolean = false
        )

        fun showCompleted(done: List<ActionEntity>, hasMore: Boolean)
    }

    fun start(room: Room?, callback: ActionsCallback)

    fun setSortType(sortType: SortType)

    fun sortBy(sortType: SortType)

    fun incrementIndex(isTurn: Boolean)

    fun showDoneOnly()

    fun reorder(order: IntArray?, isComplete: Boolean, callback: ActionsCallback)

    fun release()

    fun loadDetails()
}
