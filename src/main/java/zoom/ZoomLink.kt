package zoom

import app.integration.client.AccessTokenProvider
import app.meet.ResultCallback
import app.meet.SessionManager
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

/**
 * The user's Zoom link: made from the Zoom OAuth sign-in (the integration server redeems it for
 * the user's Zoom token), kept in the user's tag TAG, and handed to the Zoom screens as their
 * "client_token".
 */
object ZoomLink {
    const val TAG = "zoom_client_token"
    private val client = OkHttpClient()

    /** The linked account's token, or null when no Zoom account is linked. */
    @JvmStatic
    fun clientToken(): ZoomAuth.ZoomClientToken? {
        val json = SessionManager.getInstance().getTag(TAG)?.value?.takeIf { it.isNotEmpty() } ?: return null
        val o = JSONObject(json)
        return ZoomAuth.ZoomClientToken(o.optString("client_id"), o.optString("access_token"))
    }

    /** Redeems the OAuth sign-in (authId) for the user's token and keeps it; onDone(true) once kept. */
    @JvmStatic
    fun link(scope: CoroutineScope, authId: String?, onDone: (Boolean) -> Unit) {
        scope.launch {
            val body = JSONObject().put("auth_id", authId).put("email", SessionManager.getInstance().config.email)
            val text = withContext(Dispatchers.IO) {
                try {
                    client.newCall(Request.Builder().url(AccessTokenProvider.baseUrl + "integration/zoom/oauth/token")
                        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute()
                        .use { if (it.isSuccessful) it.body?.string() else null }
                } catch (e: IOException) {
                    null
                }
            }
            val data = text?.let { JSONObject(it).optJSONObject("data") }
            if (data == null) {
                onDone(false)
                return@launch
            }
            SessionManager.getInstance().setStoredValue(TAG, data.toString(), object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) = onDone(true)
                override fun onError(errorCode: Int, errorMessage: String?) = onDone(false)
            })
        }
    }
}
