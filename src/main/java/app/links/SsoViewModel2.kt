/*
 * Holds the SSO option for observers in ssoOptionLiveData and fills it from the local data store
 * and from a server request made through GroupApi.getAllUsers. Server results are saved to the
 * store on the IO dispatcher and merged with the store's own stream. Both collectors keep an
 * incoming option only if it is non-null and its updateTime is newer than the held one, so older
 * or equal values are dropped. Collection runs in viewModelScope, so it stops when the view model
 * is cleared.
 */
package app.links

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.meet.GroupApi
import app.meet.ResultCallback
import app.model.SsoOption
import app.store.SsoDataStore
import com.belrazo.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SsoViewModel2(
    application: Application,
    private val loginInteractor: GroupApi,
    private val dataStore: SsoDataStore,
) : AndroidViewModel(application) {
    /**
     * Starts empty and is written only by the collectors, which run on viewModelScope's main
     * dispatcher, as setting value requires.
     */
    val ssoOptionLiveData = MutableLiveData<SsoOption>()

    /**
     * Becomes true once a server option has been saved and is never reset; outside code can only
     * read it.
     */
    var optionsLoaded = false
        private set

    companion object {
        private const val TAG = "M1SSOViewModel"
    }

    /**
     * Each call starts another collection that lasts as long as viewModelScope, so calling it
     * twice runs two collectors side by side.
     */
    fun fetchLocalSsoOption() {
        viewModelScope.launch {
            Log.d(TAG, "fetchLocalSSOOption()")
            dataStore.observeOption().collect(LocalOptionCollector())
        }
    }

    private inner class LocalOptionCollector : FlowCollector<SsoOption?> {
        override suspend fun emit(value: SsoOption?) {
            if (value != null) {
                val lastOption = ssoOptionLiveData.value
                // With a held updateTime of 100, an incoming 100 keeps the old option and 120
                // replaces it.
                if (lastOption == null || value.updateTime > lastOption.updateTime) {
                    ssoOptionLiveData.value = value
                }
            }
        }
    }

    /**
     * Forwards the asynchronous GroupApi result into the callbackFlow's channel.
     */
    private inner class SsoOptionCallback(
        private val producer: ProducerScope<SsoOption>
    ) : ResultCallback<SsoOption> {
        override fun onSuccess(response: SsoOption) {
            Log.v(TAG, "fetchSsoOption() onCompleted, response=$response")
            // Emit the result to the channel.
            producer.trySend(response)
        }

        /**
         * Errors are only logged, and nothing is sent to the flow.
         */
        override fun onError3(errorCode: Int, message: String?) {
            Log.i(TAG, "fetchSsoOption() onError, errorCode=$errorCode, message=$message")
        }
    }

    fun fetchSsoOption() {
        // Merges the locally stored option with the one fetched from the server.
        viewModelScope.launch {
            val getOptionsFlow: Flow<SsoOption> = callbackFlow {
                Log.d(TAG, "fetchSSSOOption()")
                loginInteractor.getAllUsers(SsoOptionCallback(this))
                // Keeps the callbackFlow open until the collector is cancelled; callbackFlow
                // throws an IllegalStateException if its block returns without this.
                awaitClose()
            }

            // Saves each server option and then sets the flag. flowOn(Dispatchers.IO) moves the
            // request, the save and the flag write upstream onto IO, while collect stays on the
            // main thread.
            val sendFlow: Flow<SsoOption> = getOptionsFlow.onEach {
                dataStore.saveOption(it)
                optionsLoaded = true
            }
                .flowOn(Dispatchers.IO)

            // merge collects both flows at once. The store may re-emit the option just saved, and
            // the updateTime check discards that copy.
            val merged: Flow<SsoOption?> = merge(dataStore.observeOption(), sendFlow)
            merged.collect(SsoOptionCollector())
        }
    }

    private inner class SsoOptionCollector : FlowCollector<SsoOption?> {
        override suspend fun emit(value: SsoOption?) {
            Log.v(TAG, "SSOOption collected, $value")
            if (value != null) {
                val lastOption = ssoOptionLiveData.value
                if (lastOption == null || value.updateTime > lastOption.updateTime) {
                    ssoOptionLiveData.value = value
                }
            }
        }
    }
}
