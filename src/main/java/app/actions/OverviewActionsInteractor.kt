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

    interface ViewCallback {
        fun onPendingActions(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, reload: Boolean,
                             taskQuadrupleCount: Boolean, quad: Boolean)

        fun onActionsCompleted(completedActions: List<ActionEntity>, reload: Boolean)
    }
}
