/*
 * Drives a portal sign-up flow: it checks a domain, registers the portal, copies shared templates
 * and logs in, and reports each stage through its own LiveData of Resource states. Each public
 * call first sets REQUESTING and then later sets COMPLETED or FAILED from a coroutine on
 * viewModelScope. createPortal needs account to be set, and it fills session and
 * account.referralCode, which copyTemplates and doLogin then read, so callers set account first
 * and run the other steps after createPortal completes. SDK calls that report through callbacks
 * become suspend functions through suspendCancellableCoroutine, with small callback classes that
 * resume the continuation.
 */
package app.taldanix

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.AppServices
import app.meet.TaldaNixManager
import app.meet.EmailVerification
import app.meet.PortalError
import app.meet.RegisterResponse
import app.meet.RegistrationInfo
import app.meet.ResultCallback
import app.model.Account
import app.model.Group2
import app.user.UserProvider
import app.callback.CompletionListener
import app.network.ConnectionRetryTask
import com.belrazo.binder.ui.common.PreferenceUtil
import com.belrazo.mepsdk.account.AccountController
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException
import app.data.Resource

private const val TAG = "CreatePortalViewModel"

class CreatePortalViewModel : ViewModel() {
    val domainStatus = MutableLiveData<Resource<String>>()
    val createStatus = MutableLiveData<Resource<Boolean>>()
    val loginStatus = MutableLiveData<Resource<String>>()
    val copyStatus = MutableLiveData<Resource<Boolean>>()
    /**
     * Set by the caller before createPortal; while it is null, createPortal launches nothing and
     * createStatus stays at REQUESTING.
     */
    var account: PortalRegisterData?=null
    /**
     * Filled from the register result in createPortal; copyTemplates and the login helpers read
     * its orgId and accessToken.
     */
    var session: RegisterResponse?=null

    /**
     * The availability result is only logged, so any return without a PortalError counts as
     * available, and COMPLETED carries the domain that was checked.
     */
    fun checkPortalAvailability(portalDomain:String){
        domainStatus.value=Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            try {
                val result=TaldaNixManager.checkDomainAvailability(portalDomain)
                Log.d(TAG, "checkPortalAvailability: result=$result")
                domainStatus.value=Resource(portalDomain,Resource.Status.COMPLETED)
            }catch (e:PortalError){
                e.printStackTrace()
                domainStatus.value=Resource(portalDomain,Resource.Status.FAILED,e.code,e.message)
            }
        }
    }

    /**
     * With no session, nothing is launched and copyStatus stays at REQUESTING; the template set
     * copied is the group's shared templates id for the given version.
     */
    fun copyTemplates(version:String){
        copyStatus.value=Resource(Resource.Status.REQUESTING)
        session?.let {
            val group=Group2(it.orgId)
            viewModelScope.launch {
                TemplatesCopyClient.copyTemplates(
                    viewModelScope,
                    session?.orgId!!,
                    group.getSharedTemplatesId(version),
                    session?.accessToken!!,
                    {
                        // postValue can be called from whichever thread TemplatesCopyClient
                        // invokes these callbacks on.
                        copyStatus.postValue(Resource(Resource.Status.COMPLETED))
                    },
                    {_,_->
                        copyStatus.postValue(Resource(Resource.Status.FAILED))
                    }
                )
            }
        }
    }

    fun createPortal(portalData: RegistrationInfo){
        createStatus.value=Resource(Resource.Status.REQUESTING)
        account?.let {
            val api=TaldaNixManager
            viewModelScope.launch {
                try {
                    // the register type selects which registration payload is sent
                    session= when (it.registerType) {
                        // Sends a name verification, so firstName and lastName must be non-null or
                        // the !! throws.
                        400 -> {
                            api.register(portalData,EmailVerification(it.firstName!!,it.lastName!!))
                        }
                        // Passes the phone as the third argument and leaves the others null.
                        600 -> {
                            api.register(portalData,null,it.phone)
                        }
                        // Passes the email as the fourth argument.
                        500 -> {
                            api.register(portalData,null,null,it.email)
                        }
                        else -> {
                            // Returning here skips the assignment to session, so an unknown
                            // register type leaves any earlier session in place.
                            createStatus.value=Resource(Resource.Status.FAILED)
                            return@launch
                        }
                    }
                    Log.d(TAG, "createPortal: result=${session}")
                    // Keeps the referral code on account because doLogin later uses it as the
                    // login domain.
                    it.referralCode=portalData.referralCode
                    PreferenceUtil.getInstance().saveReferralCode(portalData.referralCode)
                    createStatus.value=Resource(Resource.Status.COMPLETED)
                }catch (e: PortalError){
                    e.printStackTrace()
                    createStatus.value=Resource(Resource.Status.FAILED)
                }
            }
        }
    }


    /**
     * Takes one of two paths. When AppServices is configured, it logs in with referralCode as the
     * domain and the session token, then saves the account. Otherwise it sets the domain and user,
     * waits on retryConnection, and then connects with the access token.
     */
    fun doLogin(){
        Log.d(TAG, "doLogin: ")
        loginStatus.value=Resource(Resource.Status.REQUESTING)
        if (AppServices.isConfigured){
            viewModelScope.launch {
                try {
                    val domain=account?.referralCode
                    val accessToken=session?.accessToken
                    // Without a domain or token there is nothing to log in with, so the call fails
                    // before any SDK call is made.
                    if (domain.isNullOrBlank()||accessToken.isNullOrBlank()){
                        loginStatus.value=Resource(Resource.Status.FAILED)
                        return@launch
                    }
                    val acc = loginWithDomain(domain, accessToken)
                    // A null account from the token login counts as a failure, the same as a
                    // failed account save.
                    if (acc!=null){
                        if (loginWithAccount(acc)) {
                            loginStatus.value=Resource(account?.referralCode, Resource.Status.COMPLETED)
                        }else{
                            loginStatus.value=Resource(Resource.Status.FAILED)
                        }
                    }else{
                        loginStatus.value=Resource(Resource.Status.FAILED)
                    }
                }catch (e:PortalError){
                    loginStatus.value=Resource(Resource.Status.FAILED,e.code,e.message)
                }
            }
        }else{
            viewModelScope.launch {
                Log.d(TAG, "doLogin: connecting to ${account?.referralCode}")
                account?.referralCode?.let {
                    AppServices.setDomainAndUser(it,UserProvider.get())
                }
                // The retry result is ignored, so the access-token login is attempted even if
                // reconnecting failed.
                retryConnection()
                try {
                    val success = loginWithAccessToken()
                    Log.d(TAG, "doLogin: success=$success")
                    if (success) {
                        // COMPLETED carries the referral code so observers know which domain was
                        // logged into.
                        loginStatus.value=Resource(account?.referralCode, Resource.Status.COMPLETED)
                    }else{
                        loginStatus.value=Resource(Resource.Status.FAILED)
                    }
                }catch (e:PortalError){
                    loginStatus.value=Resource(Resource.Status.FAILED,e.code,e.message)
                }
            }
        }
    }
    /**
     * Suspends until AccountController reports back; an error is rethrown as PortalError into
     * doLogin's catch.
     */
    private suspend fun loginWithDomain(domain: String, accessToken: String): Account? =
        suspendCancellableCoroutine { cont ->
            AccountController.getInstance().loginWithToken(domain, accessToken, AccountLoginCallback(cont))
        }

    private class AccountLoginCallback(private val cont:CancellableContinuation<Account?>):ResultCallback<Account>{
        override fun onSuccess(result: Account?) {
            // A null result is passed through unchanged, and doLogin treats it as failure.
            cont.resume(result, null)
        }

        override fun onError(errorCode: Int, message: String) {
            cont.resumeWithException(PortalError(errorCode,message))
        }

    }

    /**
     * Expects session and its accessToken to be set. With no session, connect is never called and
     * the call resumes with false.
     */
    private suspend fun loginWithAccessToken(): Boolean = suspendCancellableCoroutine { cont ->
        session?.let {
            Log.d(TAG, "loginWithAccessToken: ")
            // The !! throws inside the suspend block if the session has no accessToken.
            AppServices.connect(it.accessToken!!, AccessTokenCallback(cont))
        } ?: cont.resume(false, null)
    }

    private class AccessTokenCallback(private val cont:CancellableContinuation<Boolean>):CompletionListener<Void>{
        override fun onSuccess(result: Void?) {
            cont.resume(true, null)
        }

        override fun onError(errorCode: Int, message: String?) {
            cont.resumeWithException(PortalError(errorCode,message))
        }

    }

    /**
     * Resumes with true once the account is saved, and throws PortalError on error.
     */
    private suspend fun loginWithAccount(account: Account): Boolean = suspendCancellableCoroutine { cont ->
        AccountController.getInstance().loginAccount(account, true, AccountSaveCallback(cont))
    }

    private class AccountSaveCallback(private val cont:CancellableContinuation<Boolean>):ResultCallback<Void>{
        override fun onSuccess(result: Void?) {
            cont.resume(true, null)
        }

        override fun onError(errorCode: Int, message: String) {
            cont.resumeWithException(PortalError(errorCode,message))
        }
    }

    /**
     * Suspends until the retry task reports a final outcome or is cancelled.
     */
    private suspend fun retryConnection():Boolean = suspendCancellableCoroutine {cont->
        ConnectionRetryTask(RetryCallback(cont),20).start(null,null)
    }

    private class RetryCallback(private val cont:CancellableContinuation<Boolean>):ConnectionRetryTask.Callback{
        /**
         * Left empty: the continuation must resume only once, so only onPostTry or onTryCancelled
         * resumes it.
         */
        override fun onTryDone() {
        }

        override fun onPostTry(success: Boolean) {
            Log.d(TAG, "onPostTry: success=$success")
            cont.resume(success, null)
        }

        /**
         * Cancellation resumes with false instead of throwing, so doLogin carries on to the token
         * login.
         */
        override fun onTryCancelled() {
            Log.d(TAG, "onTryCancelled: ")
            cont.resume(false, null)
        }
    }


}
