package app.overview

import app.api.ApiClient
import app.core.ClientFactory
import app.meet.ItemService2
import app.meet.ResultCallback
import app.meet.SearchClient

/**
 * The feed repositories of the overview and action lists: one aggregated search per list, paged
 * through the search service. The overview's repositories are shared until [clear]; the action
 * lists create their own.
 */
object RepositoryFactory {

    /** Narrows the aggregated search (created by me, assigned to others ...) before each page. */
    fun interface Filter {
        fun apply(criteria: ItemService2.AggregatedCriteria): ItemService2.AggregatedCriteria
    }

    private const val PAGE_SIZE = 20

    private const val YOUR_TURN = "acknowledge_my_turn,esign_my_turn,approval_my_turn,file_request_my_turn," +
        "form_request_my_turn,todo_my_turn,transaction_my_turn,integration_my_turn"
    private const val PENDING = "acknowledge_pending,esign_pending,approval_pending,file_request_pending," +
        "form_request_pending,todo_pending,transaction_pending,integration_pending"
    private const val COMPLETED = "acknowledge_completed,approval_completed,esign_completed,file_request_completed," +
        "form_request_completed,todo_completed,transaction_completed,integration_completed"
    private const val FILES = "file"

    private val shared = HashMap<String, DataSource>()

    @JvmStatic
    fun fileRepo(): DataSource = sharedRepo(FILES)

    @JvmStatic
    fun pendingActionRepo(): DataSource = sharedRepo(PENDING)

    @JvmStatic
    fun yourTurnRepo(): DataSource = sharedRepo(YOUR_TURN)

    /** Everything that waits for me: the overview's action total. */
    @JvmStatic
    fun refreshRepo(): DataSource = sharedRepo(YOUR_TURN)

    @JvmStatic
    fun createPendingActionsRepo(): DataSource = AggregatedRepo(PENDING, null, "pending")

    @JvmStatic
    fun createYourTurnActionsRepo(): DataSource = AggregatedRepo(YOUR_TURN, null, "yourTurn")

    @JvmStatic
    fun createCompletedActionsRepo(): DataSource = AggregatedRepo(COMPLETED, null, "completed")

    @JvmStatic
    fun createPendingFilterActionsRepo(categories: String, filter: Filter?, name: String): DataSource =
        AggregatedRepo(categories.trimEnd(','), filter, name)

    @JvmStatic
    fun createCompletedFilterActionsRepo(categories: String, filter: Filter?, name: String): DataSource =
        AggregatedRepo(categories.trimEnd(','), filter, name)

    /** Releases the overview's shared repositories; the next call creates them again. */
    @JvmStatic
    fun clear() {
        synchronized(shared) {
            shared.values.forEach { it.release() }
            shared.clear()
        }
    }

    /** The client and user the shared repositories search for; another sign-in starts them over. */
    private var sharedClient: ApiClient? = null
    private var sharedUser: String? = null

    private fun sharedRepo(category: String): DataSource = synchronized(shared) {
        val client = ClientFactory.getApiClient()
        if (client !== sharedClient || client.userId != sharedUser) {
            shared.values.forEach { it.release() }
            shared.clear()
            sharedClient = client
            sharedUser = client.userId
        }
        shared.getOrPut(category) { AggregatedRepo(category, null, category) }
    }

    private class AggregatedRepo(
        private val category: String,
        private val filter: Filter?,
        private val name: String
    ) : DataSource {
        private val service: ItemService2 = SearchClient()
        private val items = ArrayList<ItemService2.FeedItem>()
        private var hasMore = false
        private var generation = 0

        override fun retrieve(callback: ResultCallback<DataSource.PageResult>?): DataSource.PageResult {
            // an answer that came at once is already in the cache
            loadRemote(callback)
            return snapshot()
        }

        override fun loadCache(callback: ResultCallback<DataSource.PageResult>?): DataSource.PageResult =
            retrieve(callback)

        override fun loadRemote(callback: ResultCallback<DataSource.PageResult>?) {
            load(0, callback)
        }

        override fun loadMore(callback: ResultCallback<DataSource.PageResult>?) {
            load(synchronized(items) { items.size }, callback)
        }

        override fun release() {
            synchronized(items) {
                generation++
                items.clear()
                hasMore = false
            }
            service.cancelAll()
        }

        private fun snapshot(): DataSource.PageResult = synchronized(items) {
            DataSource.PageResult(ArrayList(items), hasMore)
        }

        private fun load(startIndex: Int, callback: ResultCallback<DataSource.PageResult>?) {
            val gen = synchronized(items) { generation }
            var criteria = ItemService2.AggregatedCriteria.forCategory(category)
                .setStartIndex(startIndex)
                .setPageSize(PAGE_SIZE)
            if (filter != null) {
                criteria = filter.apply(criteria)
            }
            service.searchAggregated(criteria, object : ResultCallback<ItemService2.SearchResult> {
                override fun onSuccess(result: ItemService2.SearchResult?) {
                    val page = result?.items ?: emptyList()
                    val answer = synchronized(items) {
                        if (gen != generation) {
                            return
                        }
                        if (startIndex == 0) {
                            items.clear()
                        }
                        items.addAll(page)
                        val total = result?.totalCount ?: -1
                        hasMore = if (total >= 0) items.size < total else page.size >= PAGE_SIZE
                        DataSource.PageResult(ArrayList(items), hasMore)
                    }
                    callback?.onSuccess(answer)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback?.onError(errorCode, message)
                }
            })
        }

        override fun toString(): String = "AggregatedRepo($name)"
    }
}
