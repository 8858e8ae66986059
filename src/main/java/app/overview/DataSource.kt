package app.overview

import app.meet.ItemService2
import app.meet.ResultCallback

/**
 * A paged list of feed items (actions or files) kept in memory. The cached page is handed back at
 * once; the server's answer follows through the callback, with every item loaded so far.
 */
interface DataSource {
    class PageResult(val items: MutableList<ItemService2.FeedItem>, val hasMore: Boolean)

    /** The cached page now, and a fresh first page through the callback. */
    fun retrieve(callback: ResultCallback<PageResult>?): PageResult

    /** Same as [retrieve]: the cached page now, the server's first page through the callback. */
    fun loadCache(callback: ResultCallback<PageResult>?): PageResult

    /** Drops the cache and loads the first page again. */
    fun loadRemote(callback: ResultCallback<PageResult>?)

    /** Loads the page after the items loaded so far; the callback gets all of them. */
    fun loadMore(callback: ResultCallback<PageResult>?)

    /** Cancels what is in flight and forgets the cache. */
    fun release()
}
