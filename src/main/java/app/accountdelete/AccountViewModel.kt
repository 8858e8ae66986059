/*
 * Drives account deletion in two steps, sending a verification code and then deleting the account,
 * and reports each step as Resource states on two LiveData fields. requestVerificationCode posts
 * REQUESTING to verificationResult and picks setPermission or setRole by whether an email is
 * present; its callback posts COMPLETED or FAILED. deleteAccount posts REQUESTING, raises the
 * deleting-account flag on accountManager, and leaves any running meet first. The deletion call
 * then runs whether leaving succeeded or failed, and only a failed deletion lowers the flag again.
 */
package app.accountdelete

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.ActionError
import com.belrazo.meetsdk.ActionListener
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import app.data.Resource
import app.group.GroupManager
import app.meet.LoginApi
import app.meet.ResultCallback
import app.meet.SessionController
import app.model.User
import app.model.Group2

class AccountViewModel(
    private val loginInteractor: LoginApi,
    private val profileInteractor: SessionController,
    private val groupManager: GroupManager,
    private val accountManager: AccountManager,
    private val liveMeetManager: LiveMeetManager
) : ViewModel() {

    /**
     * Both fields are written with postValue, so callbacks on any thread can update them; if
     * several posts land before the main thread runs, observers see only the last.
     */
    val deleteResult = MutableLiveData<Resource<Void>>()
    val verificationResult = MutableLiveData<Resource<Void>>()

    val group: Group2
        get() = groupManager.groupObject

    val currentUser: User
        get() = profileInteractor.getCurrentUser()


    fun requestVerificationCode(email: String?, phone: String?) {
        Log.d(TAG, "requestVerificationCode(), email=$email, phoneNumber=$phone")

        val callback = object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "requestVerificationCode() onCompleted")
                verificationResult.postValue(Resource(Resource.Status.COMPLETED))
            }

            override fun onError3(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "requestVerificationCode() onError, errorCode=$errorCode, message=$errorMessage")
                verificationResult.postValue(Resource(Resource.Status.FAILED, errorCode, errorMessage))
            }
        }

        verificationResult.postValue(Resource(Resource.Status.REQUESTING))
        // Email wins: a non-empty email goes to setPermission even when a phone is also given,
        // while a null or "" email sends phone, which may itself be null, to setRole.
        if (email.isNullOrEmpty()) {
            loginInteractor.setRole(null, null, phone, null, 1, callback)
        } else {
            loginInteractor.setPermission(null, null, email, null, 1, callback)
        }
    }

    fun deleteAccount(email: String?, phone: String?, verificationCode: String?) {
        Log.d(TAG, "deleteMyAccount(), email=$email, phoneNumber=$phone")

        // REQUESTING is posted before the flag is set and before any network call.
        deleteResult.postValue(Resource(Resource.Status.REQUESTING))
        accountManager.setDeletingAccount(true)

        // The meet check goes through LiveMeetManager itself, while leaving uses the injected
        // liveMeetManager.
        if (LiveMeetManager.isMeetInProgress())
            doLeaveOrEndMeet(email, phone, verificationCode)
        else
            doDeleteAccount(email, phone, verificationCode)
    }

    private fun doLeaveOrEndMeet(email: String?, phoneNumber: String?, code: String?) {
        Log.d(TAG, "leaveOrEndMeet()")

        liveMeetManager.leaveMeetGently(object : ActionListener<Void> {
            override fun onCompleted(result: Void?) {
                Log.d(TAG, "leaveOrEndMeet() onCompleted")
                doDeleteAccount(email, phoneNumber, code)
            }

            // A failed leave is only logged and never reaches deleteResult; deletion goes ahead
            // exactly as on success.
            override fun onError(error: ActionError?) {
                Log.w(
                    TAG, "leaveOrEndMeet() onError, errorCode=${error?.errorCode}, message=${error?.errorMessage}"
                )
                doDeleteAccount(email, phoneNumber, code)
            }
        })
    }

    private fun doDeleteAccount(email: String?, phoneNumber: String?, code: String?) {
        Log.d(TAG, "doDeleteMyAccount(), email=$email, phoneNumber=$phoneNumber")

        // On success only COMPLETED is posted and the deleting flag set in deleteAccount stays
        // true.
        loginInteractor.deleteGroup(email, phoneNumber, code, object : ResultCallback<Void> {
            override fun onSuccess(p0: Void?) {
                Log.d(TAG, "doDeleteMyAccount() onCompleted")
                deleteResult.postValue(Resource(Resource.Status.COMPLETED))
            }

            override fun onError3(errorCode: Int, errorMessage: String?) {
                Log.e(
                    TAG,
                    "doDeleteMyAccount() onError, errorCode=$errorCode, message=$errorMessage"
                )
                // The failure path is the only one that undoes the flag raised in deleteAccount.
                accountManager.setDeletingAccount(false)
                deleteResult.postValue(Resource(Resource.Status.FAILED, errorCode, errorMessage))
            }
        })
    }


    companion object {
        private const val TAG = "AccountViewModel"
    }
}
