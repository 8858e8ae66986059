/*
 * Asks an integration service to copy templates from one org to another and reports the outcome
 * through optional lambdas. copyTemplates builds a JSON body in the given coroutine scope and
 * enqueues the Retrofit call. TemplatesCopyCallback then maps the asynchronous result to
 * successCallback or errorCallback.
 */
package app.taldanix

import app.integration.api.TemplatesCopyService
import app.integration.client.AccessTokenProvider
import model.CopyResponse
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TemplatesCopyClient : AccessTokenProvider<TemplatesCopyService>()  {
    fun copyTemplates(
        coroutineScope: CoroutineScope,
        targetOrg: String,
        sourceOrg: String,
        accessToken: String,
        successCallback: (() -> Unit)?,
        errorCallback: ((errorCode: Int, errorMsg: String?) -> Unit)?
    ) {
        coroutineScope.launch {
            val json = JSONObject().apply {
                put("target_org", targetOrg)
                put("source_org", sourceOrg)
            }.toString()

            val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
            // enqueue does not wait; the outcome reaches the caller only through
            // TemplatesCopyCallback.
            getService().copyTemplates("Integration access_token=$accessToken", requestBody).enqueue(TemplatesCopyCallback(successCallback, errorCallback))
        }
    }

    override fun createService(): TemplatesCopyService {
        return retrofit.create(TemplatesCopyService::class.java)
    }

    /**
     * Callback for the templates copy request
     */
    private class TemplatesCopyCallback(private val successCallback: (() -> Unit)?, private val errorCallback: ((errorCode: Int, errorMsg: String?) -> Unit)?) : Callback<CopyResponse> {

        override fun onFailure(call: Call<CopyResponse>, t: Throwable) {
            Log.w("TemplatesCopyClient", "forwardRequest: error = $t")
            // Transport failures carry no HTTP status, so they are reported as 500 with the
            // throwable's message.
            errorCallback?.invoke(500, t.message)
        }

        override fun onResponse(call: Call<CopyResponse>, response: Response<CopyResponse>) {
            val resp = response.body()
            Log.d("TemplatesCopyClient", "resp=$resp")
            // Retrofit also calls onResponse for non-2xx replies, where body() is null; resp is
            // then null, so any HTTP error also ends in errorCallback with 500 and a null message.
            val isStatusOk = resp?.status == "RESPONSE_OK"
            if (isStatusOk) {
                // Copy success
                successCallback?.invoke()
            } else {
                errorCallback?.invoke(500, resp?.message)
            }
        }
    }
}
