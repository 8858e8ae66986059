package app.join

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.Resource
import app.group.GroupManager
import app.meet.BinderInteractor
import app.meet.ResultCallback
import app.meet.SessionManager
import app.meet.UserBinderInteractorImpl
import app.model.SessionParticipant
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError

/** A guest's way into a meet: waiting for the host's approval, joining, or leaving. */
class JoinViewModel(
    private val binderInteractor: BinderInteractor,
    private val groupManager: GroupManager,
    private val liveMeetManager: LiveMeetManager,
    private val userBindersInteractor: UserBinderInteractorImpl,
    private val sessionManager: SessionManager,
) : ViewModel() {

    val waitState = MutableLiveData<Resource<List<SessionParticipant>>>()
    val requestState = MutableLiveData<Resource<String>>()
    val leaveState = MutableLiveData<Resource<Void>>()

    /** Reads the waiting users of the meet's board; the guest finds its own status among them. */
    fun requestWaitStatus(sessionKey: String?, binderId: String?, boardId: String?) {
        waitState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.fetchPages(boardId, object : ResultCallback<List<SessionParticipant>> {
            override fun onSuccess(t: List<SessionParticipant>?) {
                waitState.value = Resource(t, Resource.Status.COMPLETED)
            }

            override fun onError3(errorCode: Int, message: String?) {
                waitState.value = Resource(Resource.Status.FAILED, errorCode, message)
            }
        })
    }

    fun joinMeeting(token: String?, forceWeb: Boolean, passcode: String?, password: String?) {
        requestState.value = Resource(Resource.Status.REQUESTING)
        liveMeetManager.joinMeet(token, object : LiveMeetManager.MeetJoinCallback() {
            override fun onSuccess(sessionKey: String?) {
                requestState.value = Resource(sessionKey, Resource.Status.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                requestState.value = Resource(Resource.Status.FAILED, errorCode, errorMessage)
            }
        })
    }

    /** Leaves the meet of the given board; a guest still waiting has no session to leave. */
    fun leaveMeeting(boardId: String?) {
        if (!liveMeetManager.isInSession) {
            leaveState.value = Resource(Resource.Status.COMPLETED)
            return
        }
        leaveState.value = Resource(Resource.Status.REQUESTING)
        liveMeetManager.leaveMeetGently(object : MeetCallback<Void> {
            override fun onSuccess(result: Void?) {
                leaveState.value = Resource(Resource.Status.COMPLETED)
            }

            override fun onError(error: MeetError) {
                leaveState.value = Resource(Resource.Status.FAILED, error.code, error.message)
            }
        })
    }
}
