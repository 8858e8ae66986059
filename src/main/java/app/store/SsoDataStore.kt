package app.store

import android.content.Context
import app.model.SsoOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * The portal's SSO option as last answered by the server, kept on the device so the sign-in page
 * can show the right buttons before the server answers again. observeOption gives the kept option
 * (null while none) and every one saved after it.
 */
class SsoDataStore(context: Context) {
    private val appContext = context.applicationContext

    fun observeOption(): Flow<SsoOption?> {
        if (!loaded) {
            synchronized(SsoDataStore::class.java) {
                if (!loaded) {
                    state.value = read(appContext)
                    loaded = true
                }
            }
        }
        return state
    }

    suspend fun saveOption(option: SsoOption) {
        withContext(Dispatchers.IO) {
            write(appContext, option)
        }
        state.value = option
    }

    companion object {
        private const val PREFS = "sso_option"
        private val state = MutableStateFlow<SsoOption?>(null)
        @Volatile
        private var loaded = false

        /** The kept option, or null when none was saved. */
        @JvmStatic
        fun read(context: Context): SsoOption? {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!p.contains("update_time")) {
                return null
            }
            return SsoOption(
                p.getString("internal_idp_name", null),
                p.getString("internal_idp_id", null),
                p.getString("client_idp_name", null),
                p.getString("client_idp_id", null),
                p.getLong("update_time", 0L)
            )
        }

        private fun write(context: Context, option: SsoOption) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("internal_idp_name", option.internalIdpName)
                .putString("internal_idp_id", option.internalIdpId)
                .putString("client_idp_name", option.clientIdpName)
                .putString("client_idp_id", option.clientIdpId)
                .putLong("update_time", option.updateTime)
                .apply()
        }
    }
}
