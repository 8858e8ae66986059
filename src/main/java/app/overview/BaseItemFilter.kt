package app.overview

import app.meet.ItemService2.FeedItem
import org.greenrobot.eventbus.EventBus

abstract class BaseItemFilter {

    /**
     * Starts from empty keys. The isRegistered check avoids the exception EventBus throws on a
     * second register.
     */
    fun start() {
        clear()
        val eventBus: EventBus = EventBus.getDefault()
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    fun stop() {
        clear()
        val eventBus: EventBus = EventBus.getDefault()
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }

    abstract fun clear()
    /**
     * The key joins the id and the sequence with a separator, e.g. "b1" and 23 give "b1:23".
     */
    fun binderKey(binderId: String, sequence: Long): String {
        return "$binderId:$sequence"
    }

    abstract fun filter(items: List<FeedItem>): List<FeedItem?>?
}
