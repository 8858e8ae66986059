package verification

import api.AuthTokenRequest
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import server.ServerConfig

/** The ID check (Jumio) service: a verification step asks it for the pages the assignee opens. */
object IdentityVerificationService {
    private val client = OkHttpClient()

    /** The verification server's base URL (a setting: the service's host). */
    @JvmStatic
    var baseUrl: String? = null

    /** One page of the ID check the assignee opens. */
    class AuthToken(@SerializedName("url") private val url: String? = null) {
        fun getUrl(): String? = url
    }

    private class AuthTokens(@SerializedName("data") val data: List<AuthToken>? = null)

    fun requestAuthTokens(
        scope: CoroutineScope, request: AuthTokenRequest,
        onSuccess: (List<AuthToken>?) -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        scope.launch {
            val url = (baseUrl ?: "https://" + ServerConfig.getServerHost()) + "/integration/v1/verification/auth_tokens"
            val body = Gson().toJson(request).toRequestBody("application/json; charset=utf-8".toMediaType())
            val (code, text) = withContext(Dispatchers.IO) {
                try {
                    client.newCall(Request.Builder().url(url).post(body).build()).execute()
                        .use { Pair(it.code, it.body?.string()) }
                } catch (e: IOException) {
                    Pair(-1, e.message)
                }
            }
            if (code in 200..299) onSuccess(Gson().fromJson(text, AuthTokens::class.java)?.data) else onFailure(code, text)
        }
    }
}
