/*
 * Loads the user's actions from three data sources, your turn, pending and completed, sorts each
 * page of feed items into ActionEntity lists and reports them to a view callback. Every load ends
 * the same way. A set*Data method rebuilds the lists, paging repeats while the filtered list holds
 * at most 50 entries and the source has more, and then updateView reports. The your-turn and
 * pending lists go out together, and the completed list goes out alone. applyFilters sets the
 * filter flags and repositories that later paging reads, and refreshAll and loadCompletedData
 * clear the flag. attach must run before any load, since every report goes through the callback it
 * stores.
 */
package app.actions

import app.common.AttendeeItem
import app.meet.ItemService2
import app.meet.ResultCallback
import app.model.Document2
import app.model.Item
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.overview.DataSource
import app.overview.RepositoryFactory
import app.text.StringUtil
import com.belrazo.util.Log

class OverviewActionsInteractorImpl() : OverviewActionsInteractor {
    /** Whether loadMore pages on; a conversation's own actions come in one page. */
    private var canPaging = true

    /**
     * Passing false makes loadMore return at once; loadMoreCompleted does not check this flag and
     * still pages.
     */
    constructor(canPaging: Boolean) : this() {
        this.canPaging = canPaging
    }

    companion object {
        private const val TAG = "OverviewActionsInteractorImpl"
    }
    /**
     * Set by attach and read by updateView, so a load that reports before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCallback: OverviewActionsInteractor.ViewCallback

    private var mCompletedRefresh = false
    /**
     * Each hasMore flag holds the value from the latest page of its source; it drives the paging
     * loop and is passed on to the view.
     */
    private var mCompletedHasMore = false
    private var mFilterApplied = false
    /**
     * Records the yourTurn argument of the last applyFilters call; together with mFilterApplied it
     * steers loadMore to the filter repositories.
     */
    private var mFilterYourTurn = false
    private var mPendingHasMore = false
    private var mYourTurnHasMore = false
    /**
     * Assigned only in applyFilters: the your-turn filter source when yourTurn is true, else the
     * completed filter source; read only while mFilterApplied is true.
     */
    private lateinit var mFilterRepo: DataSource
    /**
     * Assigned only when applyFilters runs with yourTurn true, and read by loadMore only in that
     * same case.
     */
    private lateinit var mPendingFilterRepo: DataSource
    /**
     * The unfiltered sources, built once per instance and used whenever no filter is applied.
     */
    private val mPendingActionsRepo = RepositoryFactory.createPendingActionsRepo()
    private val mYourTurnActionsRepo = RepositoryFactory.createYourTurnActionsRepo()
    private val mCompletedActionsRepo = RepositoryFactory.createCompletedActionsRepo()

    /**
     * Each *Items list holds the feed items of the latest result for its source, and the matching
     * *Filtered list holds the ActionEntity objects built from them that pass that source's rules.
     * The view receives the filtered lists, plus whether mCompletedItems is empty.
     */
    private val mYourTurnItems: MutableList<ItemService2.FeedItem> = mutableListOf()
    private val mPendingItems: MutableList<ItemService2.FeedItem> = mutableListOf()
    private val mCompletedItems: MutableList<ItemService2.FeedItem> = mutableListOf()

    private val mYourTurnFiltered: MutableList<ActionEntity> = mutableListOf()
    private val mPendingFiltered:MutableList<ActionEntity> = mutableListOf()
    private val mCompletedFiltered:MutableList<ActionEntity> = mutableListOf()

    /**
     * Stores the callback that every later report goes to; call this before any load or filter.
     */
    override fun attach(room: Room?, callback: OverviewActionsInteractor.ViewCallback) {
        mCallback = callback
    }

    override fun onDestroy() {}

    /**
     * Clearing the flag first sends later loadMore calls back to the unfiltered sources; then all
     * three sources are reloaded.
     */
    override fun refreshAll() {
        mFilterApplied = false
        retrieveData(false)
    }

    /**
     * Builds two comma-separated type lists from the selected codes: one for the main filter
     * source and, when yourTurn is true, one for the pending source. Codes 8 to 11 become
     * ownership flags instead. Example: types [1, 3] with yourTurn true gives filterTypes
     * acknowledge_my_turn,esign_my_turn, and pendingTypes acknowledge_pending,esign_pending, each
     * keeping its trailing comma. With yourTurn false, only filterTypes is filled, with
     * acknowledge_completed,esign_completed,. A null array selects no type, which leads to the
     * fallback below.
     */
    override fun applyFilters(types: IntArray?, yourTurn: Boolean, callback: OverviewActionsInteractor.ViewCallback) {
        mFilterApplied = true
        mFilterYourTurn = yourTurn
        val filterTypes = StringBuffer()
        val pendingTypes = StringBuffer()
        var filterCreateByMe = false
        var filterCreateByOthers = false
        var filterAssignedToMe = false
        var filterAssignedToOthers = false

        // Unknown codes match no branch and are ignored; a repeated code appends its type again.
        types?.let {
            for (it1 in it) {
                when(it1) {
                    1 -> {
                        if (yourTurn) {
                            filterTypes.append("acknowledge_my_turn")
                            pendingTypes.append("acknowledge_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("acknowledge_completed")
                        }
                        filterTypes.append(",")
                    }
                    2 -> {
                        if (yourTurn) {
                            filterTypes.append("approval_my_turn")
                            pendingTypes.append("approval_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("approval_completed")
                        }
                        filterTypes.append(",")
                    }
                    3 -> {
                        if (yourTurn) {
                            filterTypes.append("esign_my_turn")
                            pendingTypes.append("esign_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("esign_completed")
                        }
                        filterTypes.append(",")
                    }
                    4 -> {
                        if (yourTurn) {
                            filterTypes.append("file_request_my_turn")
                            pendingTypes.append("file_request_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("file_request_completed")
                        }
                        filterTypes.append(",")
                    }
                    5 -> {
                        if (yourTurn) {
                            filterTypes.append("meet_request_my_turn")
                            pendingTypes.append("meet_request_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("meet_request_completed")
                        }
                        filterTypes.append(",")
                    }
                    6-> {
                        if (yourTurn) {
                            filterTypes.append("todo_my_turn")
                            pendingTypes.append("todo_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("todo_completed")
                        }
                        filterTypes.append(",")
                    }
                    7 -> {
                        if (yourTurn) {
                            filterTypes.append("transaction_my_turn")
                            pendingTypes.append("transaction_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("transaction_completed")
                        }
                        filterTypes.append(",")
                    }
                    // Codes 8 to 11 add no type and only set flags that the filter below passes to
                    // applyFilterFlags, so types [8] alone leaves filterTypes empty and triggers
                    // the fallback.
                    8-> filterCreateByMe = true
                    9-> filterCreateByOthers = true
                    10-> filterAssignedToMe = true
                    11-> filterAssignedToOthers = true
                    12 -> {
                        if (yourTurn) {
                            filterTypes.append("form_request_my_turn")
                            pendingTypes.append("form_request_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("form_request_completed")
                        }
                        filterTypes.append(",")
                    }
                    13 -> {
                        if (yourTurn) {
                            filterTypes.append("docusign_my_turn")
                            pendingTypes.append("docusign_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("docusign_completed")
                        }
                        filterTypes.append(",")
                    }
                    // Code 14 adds both the integration type and the docusign type to each list.
                    14 -> {
                        if (yourTurn) {
                            filterTypes.append("integration_my_turn")
                            filterTypes.append(",")
                            pendingTypes.append("integration_pending")
                            pendingTypes.append(",")

                            filterTypes.append("docusign_my_turn")
                            pendingTypes.append("docusign_pending")
                            pendingTypes.append(",")
                        } else {
                            filterTypes.append("integration_completed")
                            filterTypes.append(",")

                            filterTypes.append("docusign_completed")
                        }
                        filterTypes.append(",")
                    }
                }

            }
        }

        // The filter captures the four flags as they stand after the loop and, when given
        // criteria, returns the result of applyFilterFlags on it.
        val filter = RepositoryFactory.Filter  { criteria ->
                    applyFilterFlags(filterCreateByMe, filterCreateByOthers, filterAssignedToMe, filterAssignedToOthers, criteria)
        }

        // No action type selected: fall back to all types
        if (StringUtil.isEmpty(filterTypes.toString())) {
            // The fallback lists eight types per list, with no trailing comma. pendingTypes is
            // filled here too, and it is always empty at this point, because pending types are
            // only appended together with filter types.
            if (yourTurn) {
                filterTypes.append("acknowledge_my_turn")
                filterTypes.append(",")
                filterTypes.append("esign_my_turn")
                filterTypes.append(",")
                filterTypes.append("approval_my_turn")
                filterTypes.append(",")
                filterTypes.append("file_request_my_turn")
                filterTypes.append(",")
                filterTypes.append("form_request_my_turn")
                filterTypes.append(",")
                filterTypes.append("todo_my_turn")
                filterTypes.append(",")
                filterTypes.append("transaction_my_turn")
                filterTypes.append(",")
                filterTypes.append("integration_my_turn")

                pendingTypes.append("acknowledge_pending")
                pendingTypes.append(",")
                pendingTypes.append("esign_pending")
                pendingTypes.append(",")
                pendingTypes.append("approval_pending")
                pendingTypes.append(",")
                pendingTypes.append("file_request_pending")
                pendingTypes.append(",")
                pendingTypes.append("form_request_pending")
                pendingTypes.append(",")
                pendingTypes.append("todo_pending")
                pendingTypes.append(",")
                pendingTypes.append("transaction_pending")
                pendingTypes.append(",")
                pendingTypes.append("integration_pending")

            } else {
                filterTypes.append("acknowledge_completed")
                filterTypes.append(",")
                filterTypes.append("approval_completed")
                filterTypes.append(",")
                filterTypes.append("esign_completed")
                filterTypes.append(",")
                filterTypes.append("file_request_completed")
                filterTypes.append(",")
                filterTypes.append("form_request_completed")
                filterTypes.append(",")
                filterTypes.append("todo_completed")
                filterTypes.append(",")
                filterTypes.append("transaction_completed")
                filterTypes.append(",")
                filterTypes.append("integration_completed")
            }
        }

        // With yourTurn true, two filtered sources are built and retrieved: your turn into
        // mFilterRepo and pending into mPendingFilterRepo. Otherwise one completed source goes
        // into mFilterRepo. The items these retrieve calls return are discarded, so here the lists
        // fill only through their onSuccess callbacks.
        if (yourTurn) {
            mFilterRepo = RepositoryFactory.createPendingFilterActionsRepo(filterTypes.toString(), filter, "createYourTurnFilterActionsRepo")
            mPendingFilterRepo = RepositoryFactory.createPendingFilterActionsRepo(pendingTypes.toString(), filter, "createPendingFilterActionsRepo")
            retrieveYourTurnActions(mFilterRepo)
            retrievePendingActions(mPendingFilterRepo)
        } else {
            mFilterRepo = RepositoryFactory.createCompletedFilterActionsRepo(filterTypes.toString(), filter, "createPendingFilterActionsRepo")
            retrieveCompletedActions(mFilterRepo)
        }
    }

    /**
     * Pages the your-turn list for true and the pending list for false. Each uses its filter
     * source only when the last applyFilters ran with yourTurn true and no refresh has cleared the
     * filter since.
     */
    override fun loadMore(yourTurn:Boolean) {
        if (!canPaging) return
        if (yourTurn) {
            if (mFilterApplied && mFilterYourTurn) {
                loadMoreYourTurn(mFilterRepo)
            } else {
                loadMoreYourTurn(mYourTurnActionsRepo)
            }
        } else {
            // With a filter applied by applyFilters with yourTurn true, this pages
            // mPendingFilterRepo.
            if (mFilterApplied && mFilterYourTurn) {
                loadMorePendingActions(mPendingFilterRepo)
            } else {
                loadMorePendingActions(mPendingActionsRepo)
            }
        }
    }

    /**
     * Pages from mFilterRepo whenever any filter is applied, and reports through
     * onActionsCompleted once paging stops.
     */
    override fun loadMoreCompleted() {
        if (mFilterApplied) {
            loadMoreCompletedActions(mFilterRepo)
        } else {
            loadMoreCompletedActions(mCompletedActionsRepo)
        }
    }

    /**
     * Clears the filter flag and reloads only the completed source, reporting it through
     * onActionsCompleted.
     */
    override fun loadCompletedData() {
        mCompletedRefresh = true
        mFilterApplied = false
        retrieveData(true)
    }

    /**
     * Fetches the next page into the your-turn lists and recurses while the filtered list holds 50
     * or fewer entries and the source has more. Example: 50 entries with hasMore true asks for
     * another page, while 51 entries, or hasMore false, calls updateView(false). setYourTurnData
     * replaces both lists with this result's items, so the count covers only that result. A null
     * result or an error ends the loop without any report.
     */
    private fun loadMoreYourTurn(repo: DataSource) {
        Log.d(TAG, "yourTurnLoadMore...")
        repo.loadMore(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(result: DataSource.PageResult?) {
                result?.let {
                    Log.d(TAG, "yourTurnLoadMore ...hasMore=${it.hasMore}, size=${it.items?.size}")
                    mYourTurnHasMore = it.hasMore
                    setYourTurnData(it.items!!)
                    // keep paging while no more than 50 actions are collected
                    if (mYourTurnFiltered.size <= 50 && mYourTurnHasMore) {
                        loadMoreYourTurn(repo)
                    } else {
                        updateView(false)
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
            }

        })
    }

    /**
     * The same paging loop as loadMoreYourTurn, run on the pending lists and mPendingHasMore and
     * ending in updateView(false).
     */
    private fun loadMorePendingActions(repo:DataSource) {
        repo.loadMore(object :ResultCallback<DataSource.PageResult> {
            override fun onSuccess(result: DataSource.PageResult?) {
                result?.let {
                    Log.d(TAG, "loadMorePending ... hasMore=" + it.hasMore + " size=" + it.items.size)
                    setPendingData(it.items)
                    mPendingHasMore = it.hasMore
                    if (mPendingFiltered.size <= 50 && mPendingHasMore) {
                        loadMorePendingActions(repo)
                    } else {
                        updateView(false)
                    }
                }

            }

            override fun onError(errorCode: Int, errorMsg: String) {
            }

        })
    }

    /**
     * The same loop run on the completed lists, ending in updateView(true), so completed results
     * go out through onActionsCompleted alone.
     */
    private fun loadMoreCompletedActions(repo:DataSource) {
        repo.loadMore(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(result: DataSource.PageResult?) {
                result?.let {
                    Log.d(TAG,"loadMoreCompletedActions ... hasMore=${it.hasMore}  size=${it.items.size}")
                    mCompletedHasMore = it.hasMore
                    setCompletedData(it.items!!)
                    if (mCompletedFiltered.size <= 50 && mCompletedHasMore) {
                        loadMoreCompletedActions(repo)
                    } else {
                        updateView(true)
                    }
                }

            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })

    }

    override fun applySortType(sortType: AttendeeItem) {
    }

    override fun applySortOrder(sortType: AttendeeItem) {
    }


    /**
     * With completedOnly false, rebuilds all three list pairs from the pages that retrieve returns
     * directly and sends one onPendingActions report. Completed data is set before that report
     * because the report's third argument checks whether mCompletedItems is empty. With
     * completedOnly true, only the completed pair is rebuilt and sent through onActionsCompleted.
     * Each retrieve's onSuccess, when it runs, rebuilds its lists again and can start paging and
     * further reports.
     */
    private fun retrieveData(completedOnly: Boolean) {
        if (!completedOnly) {
            Log.d(TAG, "retrieveData ...")
            setYourTurnData(retrieveYourTurnActions(mYourTurnActionsRepo))
            setPendingData(retrievePendingActions(mPendingActionsRepo))
            setCompletedData(retrieveCompletedActions(mCompletedActionsRepo))
            updateView(false)

        } else {
            Log.d(TAG,"retrieve completed data ...")
            setCompletedData(retrieveCompletedActions(mCompletedActionsRepo))
            updateView(true)
        }
    }

    /**
     * Returns the page that repo.retrieve hands back directly and stores its hasMore. A page
     * delivered through onSuccess goes through the same paging loop as loadMorePendingActions.
     */
    private fun retrievePendingActions(repo:DataSource):List<ItemService2.FeedItem> {
        val result = repo.retrieve(object :ResultCallback<DataSource.PageResult> {
            override fun onSuccess(result: DataSource.PageResult?) {
                result?.let {
                    Log.d(TAG, "retrievePendingActions ... hasMore=" + it.hasMore + " size=" + it.items.size)
                    mPendingHasMore = it.hasMore
                    setPendingData(it.items)
                    if (mPendingFiltered.size <= 50 && mPendingHasMore) {
                        loadMorePendingActions(repo)
                    } else {
                        updateView(false)
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })
        mPendingHasMore = result.hasMore
        return result.items
    }

    /**
     * Works like retrievePendingActions for the completed source; its callback path reports
     * through updateView(true).
     */
    private fun retrieveCompletedActions(repo:DataSource):List<ItemService2.FeedItem> {
        val result = repo.retrieve(object:ResultCallback<DataSource.PageResult> {
            override fun onSuccess(result: DataSource.PageResult?) {
                result?.let {
                    mCompletedHasMore = it.hasMore
                    setCompletedData(it.items)
                    if (mCompletedFiltered.size <= 50 && mCompletedHasMore) {
                        loadMoreCompletedActions(repo)
                    } else {
                        updateView(true)
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })
        mCompletedHasMore = result.hasMore
        return result.items
    }

    /**
     * Works like retrievePendingActions for the your-turn source.
     */
    private fun retrieveYourTurnActions(repo:DataSource):List<ItemService2.FeedItem> {
        Log.d(TAG, "retrieveYourTurnActions ...")

        val result = repo.retrieve(object: ResultCallback<DataSource.PageResult> {
             override fun onSuccess(result: DataSource.PageResult?) {
                result?.let {
                    Log.d(TAG, "retrieveYourTurnActions ...hasMore=${it.hasMore}, size=${it.items.size}")
                    mYourTurnHasMore = it.hasMore
                    setYourTurnData(it.items!!)
                    if (mYourTurnFiltered.size <= 50 && mYourTurnHasMore) {
                        loadMoreYourTurn(repo)
                    } else {
                        updateView(false)
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }

        })
        mYourTurnHasMore = result.hasMore
        return result.items
    }

    /**
     * With completedOnly true, reports the completed entities and their hasMore. With false,
     * reports the your-turn and pending entities, then a flag that is true when completed items
     * exist or a filter is applied, then the pending and your-turn hasMore flags.
     */
    private fun updateView(completedOnly:Boolean) {
        if (completedOnly) {
            mCallback.onActionsCompleted(mCompletedFiltered,mCompletedHasMore)
        } else {
            mCallback.onPendingActions(mYourTurnFiltered, mPendingFiltered, mCompletedItems.isNotEmpty() || mFilterApplied, mPendingHasMore, mYourTurnHasMore)
        }
    }

    /**
     * Replaces the your-turn lists with the given items and keeps each action that waits on the
     * current user, marked as selected. The list is cast to non-null feeds and item!! throws, so
     * every feed must carry a non-null Item entity. Entities whose type is not Task, Document2 or
     * Transaction are dropped.
     */
    private fun setYourTurnData(items: List<ItemService2.FeedItem?>) {
        mYourTurnItems.clear()
        mYourTurnFiltered.clear()
        mYourTurnItems.addAll(items as Collection<ItemService2.FeedItem>)
        for (feed in mYourTurnItems) {
            val item: Item? = feed?.entity as Item?
            val room = Room(item!!.boardId)
            val isOnlyForMe = room.isUserType &&
                    room.lastWorkflow?.type == 30
            // A task is your turn when it is assigned to the current user and not completed. A
            // document is your turn when its first pending signee is the current user and it is
            // not declined. A transaction is your turn when it is not completed and isMyTurn is
            // true.
            if (item is Task) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "todo", item)
                val task = item as Task
                if (task.assignee != null && task.assignee!!.isMyself &&
                    !task.isCompleted && !isOnlyForMe) {
                    entity.selected = true
                    mYourTurnFiltered.add(entity)
                }
            } else if (item is Document2) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "signature", item)
                val signee = item.firstPendingSignee
                if (signee != null && signee.actor.isMyself &&
                    !item.isDeclined && !isOnlyForMe) {
                    entity.selected = true
                    mYourTurnFiltered.add(entity)
                }
            } else if (item is Transaction) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "transaction", item)
                val isApproved = item.isCompleted
                if (!isApproved && item.isMyTurn && !isOnlyForMe) {
                    entity.selected = true
                    mYourTurnFiltered.add(entity)
                }
            }
        }
    }

    /**
     * Builds the pending list from the opposite assignment tests, with the same cast and null
     * rules as setYourTurnData and no selected mark. Example: an open task with no assignee fails
     * the your-turn test and lands here, while an open task assigned to the current user lands
     * only in your turn.
     */
    private fun setPendingData(items: List<ItemService2.FeedItem?>) {
        mPendingItems.clear()
        mPendingFiltered.clear()
        mPendingItems.addAll(items as Collection<ItemService2.FeedItem>)
        for (feed in mPendingItems) {
            val item: Item? = feed?.entity as Item?
            val room = Room(item!!.boardId)
            val isOnlyForMe = room.isUserType && room.lastWorkflow?.type == 30
            if (item is Task) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "todo", item)
                val task = item as Task
                if (!task.isCompleted && (task.assignee == null || !task.assignee!!.isMyself) && !isOnlyForMe) {
                    mPendingFiltered.add(entity)
                }
            } else if (item is Document2) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "signature", item)
                val signee = item.firstPendingSignee
                if (!item.isDeclined && (signee == null || !signee.actor.isMyself) && !isOnlyForMe) {
                    mPendingFiltered.add(entity)
                }
            } else if (item is Transaction) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "transaction", item)
                val isApproved = item.isCompleted
                // A transaction stays pending only when it is neither completed nor isMyTurn, so a
                // transaction that is your turn never appears here.
                val isDeclined = item.isMyTurn
                if (!isApproved && !isDeclined && !isOnlyForMe) {
                    mPendingFiltered.add(entity)
                }
            }
        }
    }

    /**
     * Keeps every Task, Document2 and Transaction without any state or room check. Unlike the
     * other two builders, a null entity is skipped here rather than throwing, since it matches no
     * type.
     */
    private fun setCompletedData(items: List<ItemService2.FeedItem?>) {
        mCompletedItems.clear()
        mCompletedFiltered.clear()
        mCompletedItems.addAll(items as Collection<ItemService2.FeedItem>)
        for (feed in mCompletedItems) {
            val item: Item? = feed?.entity as Item?
            if (item is Task) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "todo", item)
                mCompletedFiltered.add(entity)
            } else if (item is Document2) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "signature", item)
                mCompletedFiltered.add(entity)
            } else if (item is Transaction) {
                val entity = ActionEntity(feed.boardId, feed.feedSequence, "transaction", item)
                mCompletedFiltered.add(entity)
            }
        }
    }

    /**
     * Calls one criteria method per set flag on the same criteria object and returns that object;
     * with no flag set, the criteria comes back unchanged. How several flags combine is left to
     * the criteria.
     */
    private fun applyFilterFlags(isCreateByMe: Boolean,
                                 isCreateByOthers: Boolean,
                                 isAssignedToMe: Boolean,
                                 isAssignedToOthers: Boolean,
                                 criteria: ItemService2.AggregatedCriteria): ItemService2.AggregatedCriteria {

        if (isCreateByMe) {
            criteria.createdByMe()
        }

        if (isCreateByOthers) {
            criteria.createdByOthers()
        }

        if (isAssignedToMe) {
            criteria.assignedToMe()
        }

        if (isAssignedToOthers) {
            criteria.assignedToOthers()
        }
        return criteria
    }


}
