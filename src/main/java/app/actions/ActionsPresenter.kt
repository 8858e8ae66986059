/*
 * Presents completed actions for a room by pairing a remote binder (`state`) with an actions
 * interactor and forwarding interactor results to an optional view. `showItem` and
 * `showEntityAssignees` replace the binder, disconnecting the old one first. Completed-action
 * results reach the view, while pending-action callbacks are ignored. Members that read
 * `mActionsInteractor` need it assigned first, as `showItem` does, or Kotlin throws
 * `UninitializedPropertyAccessException`.
 */
package app.actions

import app.meet.BinderInteractor
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.model.Flow
import app.model.Room
import app.model.Transaction
import app.common.AttendeeItem

class ActionsPresenter : ActionPagePresenter, OverviewActionsInteractor.ViewCallback {

    /**
     * Null after `detachView`, so results arriving later are dropped by the safe calls.
     */
    var view: ActionListView? = null
        private set
    lateinit var mActionsInteractor: OverviewActionsInteractor

    private var state: RemoteApi? = null

    override fun showEntityAssignees(b: Transaction?, listener: ResultCallback<Flow>?) {
        val current = state
        // The existing binder is reused only when it already points at the same board.
        if (current == null || current.account.boardId != b?.boardId) {
            // The old binder is disconnected before it is replaced.
            current?.disconnect()
            state = BinderInteractor()
            state?.addListener(null)
            b?.boardId?.let {
                state?.fetchDetails(it, null)
            }
        }

        // When `b` is null, a binder may be created but nothing is loaded.
        if (b != null) state?.loadBoard(b, listener)
    }

    override fun onStop() {
        state?.disconnect()
        mActionsInteractor.onDestroy()
    }


    override fun updateOrder(order: IntArray) {

        view?.showProgress()
        // A separate callback is used so progress can be hidden when completed results arrive.
        mActionsInteractor.applyFilters(order, false, object : OverviewActionsInteractor.ViewCallback {
            override fun onPendingActions(
                yourTurns: List<ActionEntity>,
                pendingActions: List<ActionEntity>,
                reload: Boolean,
                taskQuadrupleCount: Boolean,
                quad: Boolean
            ) {
            }

            override fun onActionsCompleted(completedActions: List<ActionEntity>, reload: Boolean) {
                view?.hideProgress()
                view?.showActions(completedActions, reload)
            }
        })
    }


    override fun showItem(room: Room?) {

        if (room != null) {

            state?.disconnect()
            // On the first call there is no interactor yet to destroy.
            if (::mActionsInteractor.isInitialized) mActionsInteractor.onDestroy()
            state = BinderInteractor()
            state?.addListener(null)
            state?.fetchDetails(room.boardId, null)
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.attach(room, this)
        } else {
            // With a null room the existing binder is left unchanged.
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.attach(null, this)
        }
    }


    override fun showMenu(sortType: AttendeeItem) = mActionsInteractor.applySortType(sortType)

    override fun attachView(v: ActionListView) {
        view = v
    }

    override fun detachView() {
        view = null
    }


    override fun onPendingActions(
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        reload: Boolean,
        taskQuadrupleCount: Boolean,
        quad: Boolean
    ) {

    }

    override fun showLoading() {
        mActionsInteractor.loadMoreCompleted()
    }

    override fun onActionsCompleted(completedActions: List<ActionEntity>, reload: Boolean) {
        // Unlike the `updateOrder` callback, this path does not hide progress.
        view?.showActions(completedActions, reload)
    }

    override fun hideLoading() {
        mActionsInteractor.loadCompletedData()
    }
}
