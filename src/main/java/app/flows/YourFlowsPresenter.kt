/*
 * Keeps the user's eligible flow binders in sync with the conversation manager and runs paged
 * keyword searches over them. A listener added in attachView filters each change by board type and
 * archive state into cachedFlows. It then sorts them by effective end time, newest first, and
 * pushes them to the view. loadFlows sends member searches and keeps hits whose boards are held
 * locally and eligible. It drops hits already matched by title and fetches again until enough
 * results gather. initConversationManager must run before attachView, onStop or onDestroy, because
 * they use the lateinit manager.
 */
package app.flows

import app.core.ClientFactory
import app.core.AppContext
import app.core.BinderCollectionListener
import app.core.ChannelManager
import app.meet.ItemService2
import app.meet.ResultCallback
import app.meet.SearchClient
import app.util.BinderUtil
import app.model.UserBinder
import com.belrazo.util.Log
import java.util.Locale
import java.util.UUID

class YourFlowsPresenter : FlowsPresenter {

    private var view: FlowsView? = null

    /**
     * Page number sent with the next search. It is reset to 0 on a fresh search and advanced by
     * each result's totalCount.
     */
    private var offset = 0

    /**
     * Built only on a fresh search; retries and loading calls reuse it. Reading it before the
     * first fresh search throws UninitializedPropertyAccessException.
     */
    private lateinit var criteria: ItemService2.Criteria

    private var criteriaId = ""

    // 是否重新开始搜索
    private var retryPending = false

    private val searchClient = SearchClient()

    private lateinit var manager: ChannelManager

    /**
     * allFlows collects search results across pages; cachedFlows holds the filtered, sorted
     * listener binders and is the source for title matches.
     */
    private val allFlows = ArrayList<UserBinder>()
    private val cachedFlows = ArrayList<UserBinder>()

    /**
     * Decides which binders the listener keeps and whether searches read the archived data source.
     * Binders already cached are not filtered again when it changes.
     */
    private var archived = false

    private val flowListener = object : BinderCollectionListener<UserBinder> {
        override fun onBindersUpdated(binders: Collection<UserBinder>?) {
            if (binders == null) return
            // Removing every updated binder and re-adding only those that still pass the filters
            // replaces stale entries. It also drops binders that stopped qualifying, such as a
            // board that became archived while archived is false.
            val removed = cachedFlows.removeAll(binders)

            val add = ArrayList<UserBinder>()
            for (p in binders) {
                if (isEligible(p) && matchesArchiveState(p)) add.add(p)
            }
            val changed = cachedFlows.addAll(add)
            if (changed || removed) {
                sortAndDeliver()
            }
        }

        override fun onBindersReset(binders: Collection<UserBinder>?) {
            if (binders == null) return
            // The view is always told about the new list, even when no board passes the filters
            // and the list is empty.
            cachedFlows.clear()
            val add = ArrayList<UserBinder>()
            for (p in binders) {
                if (isEligible(p) && matchesArchiveState(p)) add.add(p)
            }

            cachedFlows.addAll(add)
            sortAndDeliver()
        }

        override fun onBindersAdded(binders: Collection<UserBinder>?) {
            if (binders == null) return

            val add = ArrayList<UserBinder>()
            for (p in binders) {
                if (isEligible(p) && matchesArchiveState(p)) add.add(p)
            }

            // The view is redrawn only when at least one binder passed the filters.
            if (cachedFlows.addAll(add)) {
                sortAndDeliver()
            }
        }

        override fun onBindersRemoved(binders: Collection<UserBinder>?) {
            if (binders == null) return
            val changed = cachedFlows.removeAll(binders)
            if (changed) {
                sortAndDeliver()
            }
        }
    }

    private fun matchesArchiveState(binder: UserBinder): Boolean {
        return if (archived) binder.isArchive else !binder.isArchive
    }

    /**
     * Each feed item whose board id matches a cached binder yields a new UserBinder carrying only
     * the item's userBoardId and the client's orgId. The break stops at the first match, so each
     * item gives at most one binder; unmatched items are skipped.
     */
    private fun buildFlows(feeds: List<ItemService2.FeedItem>?): List<UserBinder> {
        val flows = mutableListOf<UserBinder>()
        if (!feeds.isNullOrEmpty()) {
            for (f1 in feeds) {
                for (f2 in cachedFlows) {
                    if (f1.boardId == f2.boardId) {
                        flows.add(UserBinder().apply {
                            userBoardId = f1.userBoardId
                            orgId = ClientFactory.getInstance().orgId
                        })
                        break
                    }
                }
            }
        }
        return flows
    }

    /**
     * Case-insensitive substring match on the display title, with Locale.ROOT so the result does
     * not depend on device language; an empty keyword matches every cached binder.
     */
    private fun searchFlows(keyWords: String): List<UserBinder> {
        val users = ArrayList<UserBinder>()

        for (u in cachedFlows) {
            if (BinderUtil.getDisplayTitle(u).lowercase(Locale.ROOT)
                    .contains(keyWords.lowercase(Locale.ROOT))
            ) {
                users.add(u)
            }
        }

        return ArrayList(users)
    }

    /**
     * sortFlag is set on every binder only while the sort runs. The view receives cachedFlows
     * itself, not a copy.
     */
    private fun sortAndDeliver() {
        for (i in cachedFlows) {
            i.sortFlag = true
        }

        if (cachedFlows.size > 1) {
            // Arguments are swapped, so later effective end times come first.
            cachedFlows.sortWith(FlowComparator())
        }

        for (i in cachedFlows) {
            i.sortFlag = false
        }
        view?.showFlows(cachedFlows)

    }

    override fun filterByQuery(keyWords: String) {
        val matches = ArrayList(searchFlows(keyWords))

        // Every search result whose board id equals a title match's is removed, leaving allFlows
        // split into matches and the rest.
        val left = ArrayList(this.allFlows)
        val it = left.iterator()
        while (it.hasNext()) {
            val u = it.next()
            for (match in matches) {
                if (u.boardId == match.boardId) {
                    it.remove()
                }
            }
        }

        view?.showFilters(matches, left)
    }

    override fun loadFlows(keyWords: String, loading: Boolean) {

        // Only a fresh call, neither loading nor retrying, discards earlier results; paging and
        // retries keep adding to allFlows.
        if (!retryPending && !loading) allFlows.clear()

        val matches = searchFlows(keyWords)

        if (!loading && !retryPending) {
            offset = 0

            searchClient.cancelRequest(this.criteriaId)
            criteriaId = UUID.randomUUID().toString()

            criteria = ItemService2.Criteria(criteriaId).setCategory("member")
        }

        // Cleared before the request so a retry flag covers exactly one call.
        retryPending = false

        if (archived) {
            criteria.setDataSource("archived_boards")
        }
        criteria.setKeyword(keyWords).setPageNumber(offset).setPageSize(20)

        searchClient.search(criteria, object : ResultCallback<ItemService2.SearchResult> {
            override fun onSuccess(result: ItemService2.SearchResult?) {
                if (result == null) return
                offset += result.totalCount


                val items = ArrayList<ItemService2.FeedItem>()
                for (item in result.items()) {
                    // 只使用本地数据
                    val binder = AppContext.getInstance().conversationManager.getUserBinder(item.boardId)
                    // Hits whose board is not held locally, or is not eligible, are dropped.
                    if (binder != null && isEligible(binder)) {
                        items.add(item)
                    }
                }
                Log.d(TAG, "items is empty={},response.count={}", items.isEmpty(), result.totalCount)
                // Hits already among the title matches are removed so they are not listed twice.
                val it = items.iterator()
                while (it.hasNext()) {
                    val u = it.next()
                    for (match in matches) {
                        if (u.boardId == match.boardId) {
                            it.remove()
                        }
                    }
                }
                allFlows.addAll(buildFlows(items))

                // 结果已足够，或服务器已无更多结果时显示
                if ((allFlows.isNotEmpty() && allFlows.size >= 20 && items.isNotEmpty()) || result.totalCount <= 0) {
                    view?.showFilters(matches as MutableList<UserBinder>, allFlows)
                } else {
                    // 没有拉取到足够的匹配数据，启动重试功能。
                    retryPending = true
                    loadFlows(keyWords, loading)
                }
            }

            override fun onError3(code: Int, msg: String) {
                // On failure nothing is shown and the view is asked to schedule another search.
                view?.scheduleSearch()
            }
        })
    }

    /**
     * Both onStop and onDestroy detach the view and unregister the listener, so no updates arrive
     * until attachView runs again.
     */
    override fun onStop() {
        view = null
        manager.removeListener(flowListener)
    }

    override fun onDestroy() {
        view = null
        manager.removeListener(flowListener)
    }

    override fun attachView(view: FlowsView) {
        this.view = view
        manager.addListener(flowListener)
    }

    /**
     * Must run before attachView, because manager is lateinit.
     */
    override fun initConversationManager(v: Void?) {
        manager = AppContext.getInstance().conversationManager
    }

    override fun setArchived(archived: Boolean) {
        this.archived = archived
    }

    /**
     * Eligibility rests only on isBoardType100.
     */
    private fun isEligible(binder: UserBinder): Boolean {
        return binder.isBoardType100
    }

    class FlowComparator : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            return compareValues(
                BinderUtil.getEffectiveEndTime(o2),
                BinderUtil.getEffectiveEndTime(o1)
            )
        }
    }

    companion object {
        private const val TAG = "YourFlowsPresenter"
    }
}
