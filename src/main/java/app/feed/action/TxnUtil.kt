package app.feed.action

import app.model.Feed
import app.model.Transaction
import app.util.BinderActionUtil

/** What the feed texts read off a transaction. */
object TxnUtil {
    /** The name the transaction's kind goes by (an integration's app name for type 78). */
    @JvmStatic
    fun getTxnTitle(txn: Transaction): String = BinderActionUtil.getTransactionTypeName(txn)

    /** The transaction a feed tells of: its own, else the one acted on; null for neither. */
    @JvmStatic
    fun getTransactionFromFeed(feed: Feed): Transaction? = feed.transaction ?: feed.activityTransaction

    /** The integration app whose logo the action shows. */
    @JvmStatic
    fun getAppId(txn: Transaction): String = txn.providerId
}
