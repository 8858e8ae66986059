/*
 * Declares the presenter contract for the action page: it binds an ActionListView to a Room and
 * adds menu, assignee, ordering, loading and stop hooks.
 */
package app.actions

import app.meet.ResultCallback
import app.model.Flow
import app.model.Room
import app.model.Transaction
import app.common.AttendeeItem
import app.mvp.Presenter

interface ActionPagePresenter : Presenter<ActionListView, Room> {
    fun showMenu(anchor: AttendeeItem)
    fun showEntityAssignees(transaction: Transaction?, callback: ResultCallback<Flow>?)
    fun showItem(room: Room?)
    fun onStop()
    fun updateOrder(order: IntArray)
    fun showLoading();
    fun hideLoading();
}
