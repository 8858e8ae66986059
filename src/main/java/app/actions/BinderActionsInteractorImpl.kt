/*
 * Collects to-dos, pending signature documents and transactions for one room into three cached
 * lists, then sorts them into "your turn", "pending" and "done" groups for an ActionsCallback to
 * display. start() must run first: it creates the remote, to-do and file interactors and registers
 * this object as their listener. Data arrives two ways: retrieve() fetches all three sources in
 * turn on the main dispatcher when sync state changes, and listener callbacks edit the caches
 * directly. Every path ends in rebuildLists(), which rebuilds the groups from the caches and hands
 * them to publish(). publish() then applies done-only mode or page limits.
 */
package app.actions

import com.belrazo.util.Log
import app.actions.ActionsInteractor.ActionsCallback
import app.meet.BinderFileManager
import app.meet.BinderInteractor
import app.meet.BinderTodoListInteractor
import app.meet.ChatService
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.meet.TodoListInteractor
import app.meet.TodoListInteractor.TodoListListener
import app.model.BinderMember
import app.model.Document2
import app.model.Room
import app.model.Task
import app.model.TodoListItem
import app.model.Transaction
import app.sort.SortType
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.ceil

/**
 * todo, transactions, pending documents loader
 *
 * If one of list request failed, skip it.
 */
class BinderActionsInteractorImpl(private val canPaging: Boolean = true) :
    ActionsInteractor, RemoteApi.SyncListener, TodoListListener, ChatService.ResultListener,
    RemoteApi.ItemsListener {
    // room
    private var room: Room? = null

    /**
     * Set to true after the first fetchDetails request from loadDetails() or showDoneOnly(), so
     * later calls only rebuild from the caches. start() and release() reset it to false.
     */
    private var loading = false

    /**
     * Once showDoneOnly() sets this, publish() sends only the done list. Nothing in this class
     * sets it back to false.
     */
    private var doneOnly = false

    // todo handler
    private lateinit var todoListInteractor: TodoListInteractor

    // pending documents
    lateinit var fileFolderInteractor: ChatService

    /**
     * Assigned in start(); reading this or the other lateinit fields before start() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binderInteractor: RemoteApi

    /**
     * Receives every result of publish(); replaced on each start().
     */
    lateinit var callback: ActionsCallback

    // cached data
    private val todos = arrayListOf<TodoListItem>()
    /**
     * Caches for the three sources. retrieve() replaces them wholesale, and listener callbacks add
     * or remove entries between fetches.
     */
    private val signatures = arrayListOf<Document2>()
    private val transactions = arrayListOf<Transaction>()

    // sort type
    private var sortType = SortType.CREATION_TIME

    // paging
    private var yourTurnIndex = 1
    /**
     * Number of pages currently shown per list, starting at one. incrementIndex() raises it, and
     * publish() caps it at the page count.
     */
    private var pendingIndex = 1
    /**
     * Recomputed from the list sizes on each paged publish(); never below 1.
     */
    private var maxYourTurn = 1
    private var maxPending = 1

    /**
     * Derived lists, cleared and refilled by every rebuildLists() call.
     */
    private val yourTurnItems = arrayListOf<ActionEntity>()
    private val pendingItems = arrayListOf<ActionEntity>()
    private val doneItems = arrayListOf<ActionEntity>()

    /**
     * Delegates to compare(), which reads sortType on each call, so changing sortType changes the
     * next sort.
     */
    private val comparator: Comparator<ActionEntity> = Comparator { o1, o2 -> compare(o1, o2) }

    /**
     * Holds the running fetch so a new retrieve() or release() can cancel it.
     */
    private var retrieveJob: Job? = null

    /**
     * update action lists
     */
    private fun publish() {
        // Done-only mode skips paging and sends the whole done list.
        if (doneOnly) {
            callback.showCompleted(doneItems, false)
        } else if (canPaging) {
            // Pages needed, rounded up: 120 items with PAGE_COUNT 50 gives ceil(2.4) = 3. An empty
            // list gives 0, which the next lines raise to 1.
            maxYourTurn = (ceil(yourTurnItems.size * 1.0 / PAGE_COUNT)).toInt()
            if (maxYourTurn == 0) {
                maxYourTurn = 1
            }
            maxPending = (ceil(pendingItems.size * 1.0 / PAGE_COUNT)).toInt()
            if (maxPending == 0) {
                maxPending = 1
            }
            // Keeps the index within range when a list shrinks, so "more" flags and sublists stay
            // consistent.
            if (yourTurnIndex > maxYourTurn) {
                yourTurnIndex = maxYourTurn
            }
            if (pendingIndex > maxPending) {
                pendingIndex = maxPending
            }
            // paging
            val yourTurnSubList: List<ActionEntity> =
                if (yourTurnIndex * PAGE_COUNT >= yourTurnItems.size) {
                    yourTurnItems
                } else {
                    yourTurnItems.subList(
                        0, yourTurnIndex * PAGE_COUNT
                    )
                }

            // paging
            val pendingSubList: List<ActionEntity> =
                if (pendingIndex * PAGE_COUNT >= pendingItems.size) {
                    pendingItems
                } else {
                    pendingItems.subList(
                        0, pendingIndex * PAGE_COUNT
                    )
                }

            Log.d(
                TAG,
                "yourTurnIndex=$yourTurnIndex,maxYourTurn=${maxYourTurn},yourTurn size=${yourTurnItems.size}," + "pendingIndex=$pendingIndex,maxPending=${maxPending},pending size=${pendingItems.size}"
            )
            // The last two flags report whether another page exists. For example, pendingIndex 1
            // with maxPending 3 gives true.
            callback.showActions(
                yourTurnSubList,
                pendingSubList,
                doneItems.isNotEmpty(),
                pendingIndex < maxPending,
                yourTurnIndex < maxYourTurn
            )
        } else {
            // Without paging, the full lists are sent and no "more" flags are passed.
            callback.showActions(yourTurnItems, pendingItems, doneItems.isNotEmpty())
        }
    }

    /**
     * Returns a negative value when o1 should come first. By default, newer creation time comes
     * first. ALPHABETICALLY sorts by name ignoring case, with ties broken newest first. DUE_DATE
     * puts items with a due date ahead of those without, earlier dates first.
     */
    private fun compare(o1: ActionEntity, o2: ActionEntity): Int {
        // time
        var t11: Long = 0
        var t12: Long = 0

        // name
        var s11 = ""
        var s12 = ""

        // due date
        var d11: Long = 0
        var d12: Long = 0

        // Only Document2, Task and Transaction supply values. Any other entity keeps time 0, an
        // empty name and no due date. Document2 never gets a due date, so under DUE_DATE it sorts
        // with the undated items.
        val e11 = o1.entity
        if (e11 is Document2) {
            t11 = e11.createdTime
            if (sortType == SortType.ALPHABETICALLY) {
                s11 = e11.name
            }
        } else if (e11 is Task) {
            t11 = e11.createdTime
            if (sortType == SortType.ALPHABETICALLY) {
                s11 = e11.name
            }
            if (sortType == SortType.DUE_DATE) {
                d11 = e11.dueDate
            }
        } else if (e11 is Transaction) {
            t11 = e11.createdTime
            if (sortType == SortType.ALPHABETICALLY) {
                s11 = e11.title
            }
            if (sortType == SortType.DUE_DATE) {
                d11 = e11.dueDate
            }
        }

        val e12 = o2.entity
        if (e12 is Document2) {
            t12 = e12.createdTime
            if (sortType == SortType.ALPHABETICALLY) {
                s12 = e12.name
            }
        } else if (e12 is Task) {
            t12 = e12.createdTime
            if (sortType == SortType.ALPHABETICALLY) {
                s12 = e12.name
            }
            if (sortType == SortType.DUE_DATE) {
                d12 = e12.dueDate
            }
        } else if (e12 is Transaction) {
            t12 = e12.createdTime
            if (sortType == SortType.ALPHABETICALLY) {
                s12 = e12.title
            }
            if (sortType == SortType.DUE_DATE) {
                d12 = e12.dueDate
            }
        }

        if (sortType == SortType.ALPHABETICALLY) {
            // For example, "apple" against "Banana" gives a negative value, so apple comes first.
            // Equal names fall back to newest-first by creation time.
            val v = s11.compareTo(s12, true)
            return if (v == 0) (if (t11 < t12) 1 else if (t11 > t12) -1 else 0) else v
        }

        if (sortType == SortType.DUE_DATE) {
            when {
                // Both dated: a later due date goes after (returns 1). Equal dates with t11 < t12
                // return 1, so the newer item leads; equal times return 0. The remaining cases
                // fall through to -1.
                d11 > 0L -> if (d12 > 0L) {
                    // d11 > 0L && d12 > 0L
                    if (d11 > d12) {
                        return 1
                    } else if (d11 >= d12 && t11 <= t12) {
                        return if (t11 < t12) 1 else 0
                    }
                } else {
                    // d11 > 0L && d12 = 0L
                    return -1
                }

                d12 > 0L -> {
                    // d11 = 0L && d12 > 0L
                    return 1
                }

                else -> {
                    //d11 = 0L && d12 = 0L
                    if (t11 <= t12) {
                        return if (t11 < t12) 1 else 0
                    }
                }
            }
            return -1
        }

        // Newest first: t11 = 100 and t12 = 200 returns 1, placing o2 ahead.
        if (t11 <= t12) {
            return if (t11 < t12) 1 else 0
        }
        return -1
    }

    /**
     * Update UI
     */
    private fun rebuildLists() {
        yourTurnItems.clear()
        pendingItems.clear()
        doneItems.clear()

        // Done to-dos go to the done list. Those assigned to the current user are marked selected
        // and go to your turn. The rest, including to-dos with no assignee, go to pending.
        for (e in todos) {
            val ae = ActionEntity(
                binderId = e.binderId,
                createdTime = 0,
                type = "todo",
                entity = e
            )
            if (e.isDone) {
                doneItems.add(ae)
                continue
            }

            val assignee = e.assignee
            if (assignee?.isMyself == true) {
                ae.selected = true
                yourTurnItems.add(ae)
            } else {
                pendingItems.add(ae)
            }
        }

        for (e in signatures) {
            val ae = ActionEntity(
                binderId = e.binderId,
                createdTime = 0,
                type = "signature",
                entity = e
            )
            // Documents with status 10 are left out of all three lists.
            if (e.status == 10) {
                continue
            }
            // Declined or finished documents count as done. Otherwise the actor of the first
            // pending signee decides between your turn and pending; a missing signee or actor
            // means pending.
            if (e.isDeclined || e.isFinished) {
                doneItems.add(ae)
            } else {
                val signee1 = e.firstPendingSignee
                val actor = signee1?.actor
                if (actor?.isMyself2 == true) {
                    ae.selected = true
                    yourTurnItems.add(ae)
                } else {
                    pendingItems.add(ae)
                }
            }
        }

        for (e in transactions) {
            val ae = ActionEntity(
                binderId = e.binderId,
                createdTime = 0,
                type = "transaction",
                entity = e
            )
            // Unfinished transactions split on isMyTurn, the same way as the other two sources.
            if (e.isFinished) {
                doneItems.add(ae)
            } else {
                if (e.isMyTurn) {
                    ae.selected = true
                    yourTurnItems.add(ae)
                } else {
                    pendingItems.add(ae)
                }
            }
        }

        // Each list is sorted by the current sortType before publish() pages it.
        yourTurnItems.sortWith(comparator)
        pendingItems.sortWith(comparator)
        doneItems.sortWith(comparator)

        publish()
    }

    /**
     * Wraps the callback API as a suspend call. An error resumes with null, so retrieve() keeps
     * the old cache instead of failing the whole load.
     */
    private suspend fun fetchSignatures(): MutableList<Document2>? =
        suspendCancellableCoroutine { cancellableContinuation ->
            fileFolderInteractor.listPending(object :
                ResultCallback<MutableList<Document2>> {
                // The second argument of resume is the onCancellation handler; it is null here, so
                // nothing runs if the coroutine was already cancelled.
                override fun onSuccess(data: MutableList<Document2>?) {
                    cancellableContinuation.resume(data, null)
                }

                override fun onError3(code: Int, reason: String?) {
                    cancellableContinuation.resume(null, null)
                }
            })
        }

    private suspend fun fetchTodos(): MutableList<TodoListItem>? =
        suspendCancellableCoroutine { cancellableContinuation ->
            todoListInteractor.subscribe5(object : ResultCallback<MutableList<TodoListItem>?> {
                override fun onError3(code: Int, reason: String?) {
                    cancellableContinuation.resume(null, null)
                }

                override fun onSuccess(data: MutableList<TodoListItem>?) {
                    cancellableContinuation.resume(data, null)
                }
            })
        }

    private suspend fun fetchTransactions(): MutableList<Transaction>? =
        suspendCancellableCoroutine { cancellableContinuation ->
            binderInteractor.fetchRecentItems(object : ResultCallback<MutableList<Transaction>?> {
                override fun onSuccess(data: MutableList<Transaction>?) {
                    cancellableContinuation.resume(data, null)
                }

                override fun onError3(code: Int, reason: String?) {
                    cancellableContinuation.resume(null, null)
                }
            })
        }

    /**
     * clear old data and display cached data
     */
    private fun refresh() {
        rebuildLists()
    }

    /**
     * Cancels any fetch still running, then fetches transactions, to-dos and signatures one after
     * another on the main dispatcher. The flow emits once at the end, so the lists are rebuilt a
     * single time after all three fetches.
     */
    private fun retrieve() {
        retrieveJob?.cancel()
        retrieveJob = MainScope().launch {
            flow {
                Log.d(TAG, "retrieve data")
                val transactionList = fetchTransactions()
                if (transactionList != null) {
                    // Each successful result replaces the matching cache.
                    transactions.clear()
                    transactions.addAll(transactionList)
                }
                val todoList = fetchTodos()
                if (todoList != null) {
                    todos.clear()
                    todos.addAll(todoList)
                }
                val signatureList = fetchSignatures()
                if (signatureList != null) {
                    signatures.clear()
                    signatures.addAll(signatureList)
                }
                emit(true)
            }.collect { rebuildLists() }
        }
    }

    /**
     * Only stores the value. Unlike sortBy(), it does not re-sort or publish.
     */
    override fun setSortType(sortType: SortType) {
        this.sortType = sortType
    }

    /**
     * RemoteApi.ItemsListener
     * {
     */
    override fun onItemsAdded(added: MutableList<Transaction>?) {
        // Rebuilds from the existing transaction cache; the added list is not read.
        refresh()
    }

    override fun onItemsChanged(deleted: MutableList<Transaction>?) {
        if (deleted != null) {
            transactions.removeAll(deleted)
        }
        refresh()
    }

    override fun onItemsRemoved(added: MutableList<Transaction>?) {
        if (added != null) {
            transactions.addAll(added)
        }
        refresh()
    }

    override fun onCount(count: Int) {
    }

    override fun onSync() {
    }

    override fun onHeartbeat() {
    }

    override fun onCompleted() {
    }

    override fun onMembersAdded2(list: MutableList<BinderMember>?) {
    }

    override fun onMemberJoined(
        member: BinderMember?,
        timestamp: Long
    ) {
    }

    override fun onMembersRemoved2(list: MutableList<BinderMember>?) {
    }

    override fun onMembersLoaded(list: MutableList<BinderMember>?) {
    }

    override fun onError2(code: Int, error: String?) {
    }

    override fun onStatus(status: Int, message: String?) {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }
    // } RemoteApi.ItemsListener


    /**
     * ChatService.ResultListener
     * {
     */
    override fun onSuccess(list: MutableList<Document2>?) {
        // Rebuilds from the existing signature cache; the list argument is not read.
        refresh()
    }

    override fun onFailure(created: MutableList<Document2>?) {
        if (created != null) {
            signatures.addAll(created)
        }
        refresh()
    }

    override fun onPartial(deleted: MutableList<Document2>?) {
        if (deleted != null) {
            signatures.removeAll(deleted)
        }
        refresh()
    }


    // } ChatService.ResultListener

    /**
     * RemoteApi.SyncListener
     * {
     */
    override fun onConnected() {
    }

    override fun onDisconnected() {
    }

    override fun onReset() {
    }

    /**
     * The only path here that triggers a full remote fetch of all three sources.
     */
    override fun onStateChanged(isDone: Boolean) {
        retrieve()
    }

    override fun onWarningCode(code: Int, message: String?) {
    }

    // } RemoteApi.SyncListener


    /**
     * Todo update listener
     */
    override fun onUpdate(deleted: MutableList<TodoListItem>?) {
        // Re-derives the groups from the to-do cache, so changed done or assignee fields move
        // items between lists.
        refresh()
    }

    /**
     * Appends new to-dos to the cache, then rebuilds.
     */
    override fun onAdd(added: MutableList<TodoListItem>?) {
        if (added != null) {
            todos.addAll(added)
        }
        refresh()
    }

    override fun onDelete(deleted: MutableList<TodoListItem>?) {
        if (deleted != null) {
            todos.removeAll(deleted)
        }
        refresh()
    }

    override fun onMemberUpdated(member: RemoteApi.Member?) {
    }


    /**
     * ActionsInteractor
     * {
     */
    override fun start(room: Room?, callback: ActionsCallback) {
        // Must be called before any other method, because it assigns the lateinit fields. Each
        // interactor is created and this object is registered as its listener before any data can
        // arrive.
        this.room = room
        this.loading = false
        this.callback = callback

        binderInteractor = BinderInteractor()
        binderInteractor.setItemsListener(this)
        binderInteractor.addListener(this)

        todoListInteractor = BinderTodoListInteractor()
        todoListInteractor.init(room, this)

        fileFolderInteractor = BinderFileManager()
        fileFolderInteractor.sendRequest(room, null, this)
    }

    /**
     * Stores the new order, then re-sorts and republishes the cached data.
     */
    override fun sortBy(sortType: SortType) {
        this.sortType = sortType
        refresh()
    }

    /**
     * Shows one more page of the chosen list. publish() caps the index at the page count, so
     * repeated calls past the end have no effect.
     */
    override fun incrementIndex(isTurn: Boolean) {
        if (isTurn) {
            yourTurnIndex += 1
        } else {
            pendingIndex += 1
        }
        publish()
    }

    /**
     * The first call only requests binder details and marks loading; it does not publish right
     * away. Later calls rebuild immediately in done-only mode. Without a room or binderId, no
     * request is made, but loading is still set.
     */
    override fun showDoneOnly() {
        doneOnly = true
        if (loading) {
            refresh()
        } else {
            room?.binderId?.let { binderInteractor.fetchDetails(it, null) }
            loading = true
        }
    }

    override fun reorder(
        order: IntArray?,
        isComplete: Boolean,
        callback: ActionsCallback
    ) {
    }

    /**
     * Stops the pending fetch and shuts down all three interactors. The caches and derived lists
     * are kept.
     */
    override fun release() {
        loading = false

        retrieveJob?.cancel()
        retrieveJob = null
        binderInteractor.disconnect()
        todoListInteractor.release()
        fileFolderInteractor.close()
    }

    /**
     * Same pattern as showDoneOnly(): request details once, then just rebuild from the caches on
     * later calls.
     */
    override fun loadDetails() {
        if (loading) {
            refresh()
        } else {
            room?.let {
                binderInteractor.fetchDetails(it.binderId, null)
            }
            loading = true
        }
    }
    // } ActionsInteractor

    companion object {
        private const val TAG = "BinderActionsInteractorImpl"

        // items per page
        private const val PAGE_COUNT = 50
    }
}
