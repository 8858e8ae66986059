package app.meet

import app.model.Binder
import app.model.Room
import app.model.Transaction

/** Loads one board by id (or by a view token) and finds its transactions by sequence number. */
class BinderObjectLoader {
    private val loader = BaseObjectLoader()
    private var binderId: String? = null

    fun init(binderId: String?) {
        this.binderId = binderId
    }

    fun load(viewToken: String?, callback: ResultCallback<Binder>) {
        loader.setViewToken(viewToken)
        loader.loadBinder(binderId, object : ResultCallback<Room> {
            override fun onSuccess(room: Room?) {
                callback.onSuccess(Binder(room?.binderId))
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        })
    }

    fun findTransaction(sequence: Long, callback: ResultCallback<Transaction>) {
        loader.loadTransaction(sequence, callback)
    }
}
