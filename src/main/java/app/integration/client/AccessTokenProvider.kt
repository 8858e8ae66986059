package app.integration.client

import app.meet.ResultCallback
import app.meet.SessionManager
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CoroutineScope
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Base of the clients of the integration servers (DocuSign, templates copy ...): the Retrofit
 * service of one server, and the signed-in user's access token that every request carries.
 */
abstract class AccessTokenProvider<S> {

    private var builtFor: String? = null
    private var built: Retrofit? = null
    private var created: S? = null

    /** Built for the current baseUrl; a changed setting takes effect on the next request. */
    protected val retrofit: Retrofit
        get() {
            if (built == null || builtFor != baseUrl) {
                built = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                builtFor = baseUrl
                created = null
            }
            return built!!
        }

    protected abstract fun createService(): S

    fun getService(): S {
        retrofit
        return created ?: createService().also { created = it }
    }

    @get:JvmName("service")
    val service: S
        get() = getService()

    @get:JvmName("api")
    val api: S
        get() = getService()

    /** The signed-in user's access token, or "" when nobody is signed in. */
    suspend fun getAccessToken(): String = suspendCoroutine { cont ->
        SessionManager.requestAccessToken(object : ResultCallback<String> {
            override fun onSuccess(result: String?) {
                cont.resume(result ?: "")
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                cont.resume("")
            }
        })
    }

    /** The stored link of the user to this service, as JSON; "" when there is none. */
    open fun getUserCredentials(): String? = ""

    open fun isLinked(): Boolean = false

    /** Keeps the link an OAuth sign-in made; a service without links refuses it. */
    open fun save(
        coroutineScope: CoroutineScope,
        result: AuthResult,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        onFailure?.invoke(HttpURLConnection.HTTP_BAD_REQUEST, "no link to keep")
    }

    companion object {
        /** Where the integration servers are: a setting, pointed at this machine by default. */
        @JvmStatic
        var baseUrl: String = System.getProperty("integration.base.url", "http://127.0.0.1:8089/")
    }
}
