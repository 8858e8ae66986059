package app.overview

import app.core.BoardState
import app.core.ClientFactory
import app.meet.BinderInteractor
import app.meet.ResultCallback
import app.model.BinderFile
import app.model.Document2
import app.model.Item
import app.model.Room
import app.model.Task
import app.model.Transaction

/**
 * Loads an action (type "todo", "transaction", "signature" or "file") of a binder: binds the
 * binder, then answers the entity with the given item id or name. After cancel nothing is answered.
 */
class CancelableLoad(
    private val binderId: String?,
    private val type: String,
    private val itemId: Any?,
    private val callback: ResultCallback<Item>
) {
    @Volatile
    private var cancelled = false
    private var interactor: BinderInteractor? = null

    fun start() {
        val room = Room().apply { setBinderId(binderId) }
        interactor = BinderInteractor(room)
        interactor!!.fetchDetails(binderId, object : ResultCallback<BoardState> {
            override fun onSuccess(state: BoardState?) {
                if (cancelled) return
                cancelled = true
                // A number is the item's sequence in the binder (as notifications name it); a string
                // is the item's name (as the overview's rows pass it) or its id.
                val id = (itemId as? String)?.let { findByName(it) ?: it } ?: (itemId as? Number)?.let { findBySequence(it.toLong()) }
                val item: Item? = if (id.isNullOrEmpty()) null else when (type) {
                    "todo" -> Task()
                    "transaction" -> Transaction()
                    "signature" -> Document2()
                    else -> Item()
                }?.apply {
                    setBinderId(this@CancelableLoad.binderId)
                    setItemId(id)
                }
                callback.onSuccess(item)
            }

            override fun onError3(errorCode: Int, message: String?) {
                if (!cancelled) callback.onError3(errorCode, message)
            }
        })
    }

    private fun findBySequence(sequence: Long): String? {
        val api = ClientFactory.getApiClient()
        return ids().firstOrNull { api.getLongProperty(binderId, it, "sequence") == sequence }
    }

    /** The item whose name (what the overview's row shows of it) is the given one. */
    private fun findByName(name: String): String? = ids().firstOrNull {
        when (type) {
            "todo" -> Task().apply { setBinderId(binderId); setItemId(it) }.name
            "transaction" -> Transaction(binderId, it).name
            "signature" -> Document2().apply { setBinderId(binderId); setItemId(it) }.displayFileName
            else -> BinderFile(binderId, it).displayFileName
        } == name
    }

    private fun ids(): List<String> {
        val list = when (type) {
            "todo" -> "todos"
            "transaction" -> "transactions"
            "signature" -> "signatures"
            else -> "files"
        }
        return ClientFactory.getApiClient().getStringListProperty(binderId, "", list)
    }

    fun cancel() {
        cancelled = true
        interactor?.disconnect()
        interactor = null
    }
}
