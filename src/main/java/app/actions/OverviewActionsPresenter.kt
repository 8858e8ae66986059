/*
 * Declares what the actions overview view asks of its presenter: choose the room and filter types,
 * fetch a transaction's flow, sort, page each list and refresh.
 */
package app.actions

import app.mvp.Presenter
import app.common.AttendeeItem
import app.meet.ResultCallback
import app.model.Flow
import app.model.Room
import app.model.Transaction

interface OverviewActionsPresenter : Presenter<OverviewView?, Room?> {
    fun setRoom(room: Room?)
    fun setFilterTypes(types: IntArray)
    fun fetchTransactionDetail(transaction: Transaction, callback: ResultCallback<Flow?>?)
    fun applySortType(sortType: AttendeeItem)
    fun applySortOrder(sortType: AttendeeItem)
    fun loadMore(yourTurn:Boolean)
    fun refreshAll()
}
