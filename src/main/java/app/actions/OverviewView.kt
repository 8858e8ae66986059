/*
 * Declares how the view receives its your-turn and pending action lists, with filter and paging
 * flags.
 */
package app.actions

import app.mvp.BaseView

interface OverviewView : BaseView {
    fun refreshView()
    fun setDataList(yourTurnActions: List<ActionEntity>, pendingActions:List<ActionEntity>, isFilterApplied:Boolean, pendingHasMore:Boolean = false, yourTurnHasMore:Boolean=false)
}
