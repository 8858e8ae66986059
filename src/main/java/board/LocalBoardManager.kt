package board

import app.callback.CompletionListener
import app.core.ClientFactory
import app.meet.ResultCallback
import app.model.User
import app.protocol.ApiRequest
import java.util.UUID
import chat.ChatStarter

/** Boards kept on this device until their first real content makes them server boards. */
object LocalBoardManager {
    /** Turns the local board into a server board. */
    @JvmStatic
    fun commitMockBinder(binderId: String?, callback: ResultCallback<Any?>?) {
        val req = ApiRequest("UPDATE_BOARD")
        req.setRequestId(UUID.randomUUID().toString())
        req.setBinderId(binderId)
        req.putParam("is_local", false)
        ClientFactory.getApiClient().send(req) { resp, _ ->
            if (resp.isSuccess) callback?.onSuccess(binderId) else callback?.onError3(resp.errorCode, resp.errorMessage)
        }
    }

    /** Syncs the local board to the server; the callback gets the server board's id. */
    @JvmStatic
    fun syncBoard(binderId: String?, callback: ResultCallback<String>?) {
        commitMockBinder(binderId, object : ResultCallback<Any?> {
            override fun onSuccess(result: Any?) { callback?.onSuccess(result as String?) }
            override fun onError3(errorCode: Int, message: String?) { callback?.onError3(errorCode, message) }
        })
    }

    /** A local board made ready as a server board before it is used; the callback gets its id. */
    @JvmStatic
    fun loadBinder(binderId: String?, callback: ResultCallback<String>?) = syncBoard(binderId, callback)

    @JvmStatic
    fun sync(binderId: String?, callback: ResultCallback<String>?) = syncBoard(binderId, callback)

    /** Deletes a board kept on this device only. */
    @JvmStatic
    fun deleteBoard(binderId: String?, callback: ResultCallback<Void?>?) {
        val req = ApiRequest("DELETE_BOARD")
        req.setRequestId(UUID.randomUUID().toString())
        req.setBinderId(binderId)
        ClientFactory.getApiClient().send(req) { resp, _ ->
            if (resp.isSuccess) callback?.onSuccess(null) else callback?.onError3(resp.errorCode, resp.errorMessage)
        }
    }

    /** Opens a one-on-one chat with the person: the existing one, else a new one; the callback gets its board id. */
    @JvmStatic
    fun createChat(user: User, callback: ResultCallback<String>) {
        ChatStarter(true, object : CompletionListener<String> {
            override fun onSuccess(result: String?) { callback.onSuccess(result) }
            override fun onError3(errorCode: Int, message: String?) { callback.onError3(errorCode, message) }
        }).start(user)
    }
}
