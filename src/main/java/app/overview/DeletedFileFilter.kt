/*
 * Hides binder files from a feed list when their folder has type 20 or an ItemEvent with code 508
 * has reported them deleted. Keys recorded from events while registered through start() are kept
 * only until the next start() or stop(), because both call clear().
 */
package app.overview

import app.meet.ItemService2.FeedItem
import app.model.BinderFile
import com.belrazo.util.Log
import events.ItemEvent
import org.greenrobot.eventbus.Subscribe

class DeletedFileFilter : BaseItemFilter() {
    private val deletedKeys = ArrayList<String>()

    override fun filter(items: List<FeedItem>): List<FeedItem> {
        return items.filter { item ->
            val entity = item.entity
            // Every item must hold a BinderFile, because any other entity makes this cast throw.
            val f = entity as BinderFile
            val key = binderKey(item.boardId, f.sequence)
            !((f.folder?.type == 20) ||
                    deletedKeys.contains(key))
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: ItemEvent) {
        when (event.code) {
            508 -> {
                val files = event.payload as List<*>
                files.forEach {
                    Log.d(TAG, "file deleted: ${event.boardId} $it")
                    deletedKeys.add(binderKey(event.boardId as String, it as Long))
                }
            }

            else -> {}
        }
    }

    companion object {
        private val TAG = DeletedFileFilter::class.java.simpleName
    }

    override fun clear() {
        deletedKeys.clear()
    }
}
