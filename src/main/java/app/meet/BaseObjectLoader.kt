package app.meet

import app.core.ClientFactory
import app.model.Room
import app.model.Transaction
import app.protocol.ApiRequest
import app.protocol.ApiResponse
import java.util.UUID

/** Loads a board reached through a view token, and the objects of it by sequence number. */
class BaseObjectLoader {
    private var viewToken: String? = null
    private var binderId: String? = null

    fun setViewToken(token: String?) {
        viewToken = token
    }

    /** With no binder id, the board is the one the view token was made for. */
    fun loadBinder(binderId: String?, callback: ResultCallback<Room>) {
        if (!binderId.isNullOrEmpty()) {
            this.binderId = binderId
            callback.onSuccess(Room(binderId))
            return
        }
        send(ApiRequest("QUERY_BOARD_BY_VIEW_TOKEN").apply { putParam("token", viewToken) }, callback) {
            this.binderId = it.data.getString("board_id")
            Room(this.binderId)
        }
    }

    fun loadTransaction(sequence: Long, callback: ResultCallback<Transaction>) {
        val req = ApiRequest("QUERY_OBJECT_BY_SEQUENCE").apply {
            setBinderId(binderId)
            putParam("type", "transaction")
            putParam("sequence", sequence)
        }
        send(req, callback) { Transaction(binderId, it.data.getString("item_id")) }
    }

    private fun <T> send(req: ApiRequest, callback: ResultCallback<T>, result: (ApiResponse) -> T) {
        req.setRequestId(UUID.randomUUID().toString())
        ClientFactory.getApiClient().sendRequest(req) { resp, _ ->
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) callback.onSuccess(result(resp))
            else callback.onError(resp.errorCode, resp.errorMessage)
        }
    }
}
