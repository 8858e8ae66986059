package app.actions

import app.common.AttendeeItem
import app.model.Room

/** Loads the actions of the overview (or of one conversation) and reports them to a ViewCallback. */
interface OverviewActionsInteractor {
    fun attach(room: Room?, callback: ViewCallback)
    fun onDestroy()
    fun refreshAll()
    fun applyFilters(types: IntArray?, yourTurn: Boolean, callback: ViewCallback)
    fun loadMore(yourTurn: Boolean)
    fun loadMoreCompleted()
    fun loadCompletedData()
    fun applySortType(sortType: AttendeeItem)
    fun applySortOrder(sortType: AttendeeItem)
    fun init(room: Room?, callback: ViewCallback) = attach(room, callback)
    fun cleanup() = onDestroy()
    fun loadActions() = refreshAll()

    interface ViewCallback {
        fun onPendingActions(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, reload: Boolean,
                             taskQuadrupleCount: Boolean, quad: Boolean) =
            onActionsLoaded(yourTurns + pendingActions, emptyList(), reload, true, taskQuadrupleCount || quad)

        fun onActionsCompleted(completedActions: List<ActionEntity>, reload: Boolean) =
            onActionsChanged(completedActions, false)

        /** One conversation's pending and done actions (a chat screen's due-date marks). */
        fun onActionsLoaded(pendingItems: List<ActionEntity>, doneItems: List<ActionEntity>, sync: Boolean, all: Boolean,
                            readyToLoadMore: Boolean) {}

        fun onActionsChanged(entities: List<ActionEntity>, isPending: Boolean) {}
    }
}
