/*
 * Removes documents from a feed list once an ItemEvent has reported them deleted (509), declined
 * (510) or completed (511). The event's board id and its sequence payload form a key in the
 * matching list. filter() keeps every task and transaction and drops any other item whose key is
 * in one of the three lists. Events are recorded only between start() and stop(), and both calls
 * empty the lists.
 */
package app.overview

import app.meet.ItemService2.FeedItem
import app.model.Document2
import app.model.Task
import app.model.Transaction
import com.belrazo.util.Log
import events.ItemEvent
import org.greenrobot.eventbus.Subscribe

class ESignFilter : BaseItemFilter() {
    private val deletedKeys = ArrayList<String>()
    private val declinedKeys = ArrayList<String>()
    private val completedKeys = ArrayList<String>()

    override fun filter(items: List<FeedItem>): List<FeedItem> {
        return items.filter { item ->
            val entity = item.entity
            val bool = if (entity is Task || entity is Transaction) {
                false
            } else {
                // Anything that is not a Task or a Transaction is treated as a Document2, so any
                // other entity type makes this cast throw.
                val f = entity as Document2
                val key = binderKey(item.boardId, f.sequence)
                (completedKeys.contains(key) || declinedKeys.contains(key) || deletedKeys.contains(key))
            }
            !bool
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: ItemEvent) {
        when (event.code) {
            509 -> {
                Log.d(TAG, "ESign deleted: ${event.boardId} ${event.payload}")
                deletedKeys.add(binderKey(event.boardId as String, event.payload as Long))
            }

            510 -> {
                Log.d(TAG, "ESign declined: ${event.boardId} ${event.payload}")
                declinedKeys.add(binderKey(event.boardId as String, event.payload as Long))
            }

            511 -> {
                Log.d(TAG, "ESign completed: ${event.boardId} ${event.payload}")
                completedKeys.add(binderKey(event.boardId as String, event.payload as Long))
            }

            else -> {}
        }
    }

    companion object {
        private val TAG = ESignFilter::class.java.simpleName
    }

    override fun clear() {
        deletedKeys.clear()
        completedKeys.clear()
        declinedKeys.clear()
    }
}
