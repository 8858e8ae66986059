package app.actions

import app.common.AttendeeItem
import app.meet.BinderInteractor
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.model.Flow
import app.model.Room
import app.model.Transaction
import app.model.WorkflowStep

/** Feeds the actions screens: your-turn and pending actions, narrowed by the chosen filters. */
class OverviewActionsPresenterImpl : OverviewActionsPresenter, OverviewActionsInteractor.ViewCallback {
    private var view: OverviewView? = null
    private var interactor: OverviewActionsInteractor? = null
    private var binderApi: RemoteApi? = null
    private var filterTypes: IntArray? = null
    private var boardId: String? = null

    /** A room limits the lists to that conversation's actions; without one they span all. */
    override fun setRoom(room: Room?) {
        boardId = room?.boardId?.takeIf { it.isNotEmpty() }
        interactor?.onDestroy()
        interactor = OverviewActionsInteractorImpl().also { it.attach(room, this) }
    }

    override fun attachView(view: OverviewView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun destroy() {
        detachView()
        interactor?.onDestroy()
        binderApi?.disconnect()
        binderApi = null
    }

    override fun refreshAll() {
        filterTypes = null
        view?.showProgress()
        interactor?.refreshAll()
    }

    override fun setFilterTypes(types: IntArray) {
        filterTypes = types
        view?.showProgress()
        interactor?.applyFilters(types, true, this)
    }

    override fun loadMore(yourTurn: Boolean) {
        interactor?.loadMore(yourTurn)
    }

    override fun applySortType(sortType: AttendeeItem) {
        interactor?.applySortType(sortType)
    }

    override fun applySortOrder(sortType: AttendeeItem) {
        interactor?.applySortOrder(sortType)
    }

    /** Binds the transaction's binder (reusing the bound one for the same board), then loads its flow. */
    override fun fetchTransactionDetail(transaction: Transaction, callback: ResultCallback<Flow?>?) {
        // a flow step's transaction, loaded by the step's id, is kept on the step's base object
        val action = WorkflowStep(transaction.boardId, transaction.id).baseObject as? Transaction ?: transaction
        val current = binderApi
        if (current == null || current.account.boardId != action.objectId) {
            current?.disconnect()
            binderApi = BinderInteractor().also { it.fetchDetails(action.objectId, null) }
        }
        binderApi?.loadBoard(action, callback)
    }

    override fun onPendingActions(
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        reload: Boolean,
        taskQuadrupleCount: Boolean,
        quad: Boolean
    ) {
        view?.hideProgress()
        view?.setDataList(inRoom(yourTurns), inRoom(pendingActions), filterTypes?.isNotEmpty() == true, taskQuadrupleCount, quad)
    }

    private fun inRoom(actions: List<ActionEntity>): List<ActionEntity> =
        boardId?.let { id -> actions.filter { it.binderId == id } } ?: actions

    override fun onActionsCompleted(completedActions: List<ActionEntity>, reload: Boolean) {
        view?.hideProgress()
    }
}
