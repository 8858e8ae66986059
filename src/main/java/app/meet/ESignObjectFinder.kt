package app.meet

import app.core.ClientFactory
import app.model.Document2
import app.protocol.ApiRequest
import app.protocol.ApiResponse
import java.util.UUID

/**
 * Finds the e-sign object a flow step's mock signature stands for: the view token names the board
 * (the step's temporary board) and the signature the token was made for.
 */
class ESignObjectFinder {
    private var viewToken: String? = null

    fun setViewToken(token: String?) {
        viewToken = token
    }

    /** Looks the object up by its own view token, else by the board's token given to setViewToken. */
    fun findObject2(objectViewToken: String?, callback: ResultCallback<Document2>) {
        val token = if (objectViewToken.isNullOrEmpty()) viewToken else objectViewToken
        if (token.isNullOrEmpty()) {
            callback.onError3(ApiResponse.ERROR_NOT_FOUND, "no view token")
            return
        }
        val req = ApiRequest("QUERY_BOARD_BY_VIEW_TOKEN").apply {
            putParam("token", token)
            setRequestId(UUID.randomUUID().toString())
        }
        ClientFactory.getApiClient().sendRequest(req) { resp, _ ->
            val boardId = resp.data?.getString("board_id")
            val objectId = resp.data?.getString("object_id")
            if (resp.status != ApiResponse.ResponseStatus.SUCCESS) {
                callback.onError3(resp.errorCode, resp.errorMessage)
            } else if (boardId.isNullOrEmpty() || objectId.isNullOrEmpty()) {
                callback.onError3(ApiResponse.ERROR_NOT_FOUND, "view token names no e-sign object")
            } else {
                callback.onSuccess(Document2().apply { this.objectId = boardId; itemId = objectId })
            }
        }
    }
}
