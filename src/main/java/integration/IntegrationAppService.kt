package integration

import api.CommitResponse
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import server.ServerConfig

/**
 * The integration apps' server: a step's button of an integration action is committed to its app
 * (the app answers with a task: forms to fill, links to open, or an error), and a commit that
 * failed is retried with its pending token.
 */
object IntegrationAppService {
    private val client = OkHttpClient()
    private val json = "application/json; charset=utf-8".toMediaType()

    /** The integration server's base URL (a setting: the service's host). */
    @JvmStatic
    var baseUrl: String? = null

    private fun url(path: String) = (baseUrl ?: "https://" + ServerConfig.getServerHost()) + path

    private suspend fun post(path: String, body: JSONObject): Pair<Int, String?> = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url(path)).post(body.toString().toRequestBody(json)).build())
                .execute().use { response -> Pair(response.code, response.body?.string()) }
        } catch (e: IOException) {
            Pair(-1, e.message)
        }
    }

    fun commitAction(
        scope: CoroutineScope, serviceName: String, param: JSONObject,
        onSuccess: (CommitResponse.Result?) -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        scope.launch {
            val (code, text) = post("/integration/v1/apps/$serviceName/commit", param)
            if (code in 200..299) {
                onSuccess(text?.let { Gson().fromJson(it, CommitResponse::class.java) }?.getResult())
            } else {
                onFailure(code, text)
            }
        }
    }

    fun retryCommit(
        scope: CoroutineScope, serviceName: String, token: String,
        onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        scope.launch {
            val (code, text) = post("/integration/v1/apps/$serviceName/retry", JSONObject().put("token", token))
            if (code in 200..299) onSuccess() else onFailure(code, text)
        }
    }
}
