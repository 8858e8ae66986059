package app.steps

import app.meet.ResultCallback
import app.model.Transaction
import com.belrazo.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Tells a transaction's callback URL (the integration that made it) what an assignee decided on a
 * step: a JSON POST, with the session's access token as a bearer token when there is one.
 */
object CallbackRequestSender {
    private const val TAG = "CallbackRequestSender"
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** The decision as posted: which transaction, which step, which button; "" without a button. */
    @JvmStatic
    fun buildBody(tx: Transaction, step: Transaction.TransactionStep?, action: Transaction.ApprovalAction?): String {
        if (action == null) return ""
        val json = JSONObject()
        json.put("board_id", tx.boardId)
        json.put("transaction_id", tx.id)
        json.put("transaction_sequence", tx.sequence)
        if (step != null) json.put("step_id", step.id)
        json.put("action_id", action.id)
        json.put("action_type", action.actionType)
        json.put("payload", action.payload)
        return json.toString()
    }

    /** Posts body to url with the access token; the callback gets the reply's body. */
    @JvmStatic
    fun postWithToken(url: String, body: String, accessToken: String?, callback: ResultCallback<String>?) {
        val request = Request.Builder().url(url).post(body.toRequestBody(JSON))
        if (!accessToken.isNullOrEmpty()) request.header("Authorization", "Bearer $accessToken")
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "post: failed, url={}", url)
                callback?.onError3(0, e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string() ?: ""
                    if (it.isSuccessful) callback?.onSuccess(text) else callback?.onError3(it.code, text)
                }
            }
        })
    }

    /** Posts body to url, with the access token when one is given. */
    @JvmStatic
    fun post(url: String, body: String, accessToken: String?, callback: ResultCallback<String>?) =
        postWithToken(url, body, accessToken, callback)
}
