package app.join

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.ClientFactory
import app.data.Resource
import app.group.GroupManager
import app.meet.BinderInteractor
import app.meet.ResultCallback
import app.meet.SessionManager
import app.meet.UserBinderInteractorImpl
import app.model.Group2
import app.model.Room
import app.model.SessionParticipant
import app.model.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import meetlink.LinkResolver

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
    val joinState = MutableLiveData<Resource<Void>>()

    // A meeting link's steps: the portal it names, its meet, the guest's request and roster.
    val meetingInfoState = MutableLiveData<Resource<Group2>>()
    val meetingBinderState = MutableLiveData<Resource<UserBinder>>()
    val meetingActionState = MutableLiveData<Resource<Void>>()
    val rosterState = MutableLiveData<Resource<List<SessionParticipant>>>()

    /** The portal (org) of the link's domain. */
    fun fetchMeetingInfo(domain: String?) {
        meetingInfoState.value = Resource(Resource.Status.REQUESTING)
        LinkResolver.resolve(domain, into(meetingInfoState))
    }

    /** The meet of a session key: the user's entry of it, or (a guest's) the meet board itself. */
    fun fetchMeeting(sessionKey: String) {
        meetingBinderState.value = Resource(Resource.Status.REQUESTING)
        sessionManager.fetchBinder(sessionKey, object : ResultCallback<Room> {
            override fun onSuccess(t: Room?) {
                val entry = t?.userBoard?.takeIf { !it.id.isNullOrEmpty() }
                meetingBinderState.value = Resource(entry ?: UserBinder().apply { setBinderId(t?.binderId) }, Resource.Status.COMPLETED)
            }

            override fun onError3(errorCode: Int, message: String?) {
                meetingBinderState.value = Resource(Resource.Status.FAILED, errorCode, message)
            }
        })
    }

    /** Reads the meet board's waiting users, for the user to find their own status. */
    fun requestWaiting(boardId: String?) {
        rosterState.value = Resource(Resource.Status.REQUESTING)
        fetchRosters(boardId, into(rosterState))
    }

    /** Asks to join the meet of a session key as this user; the meet is then read again. */
    fun joinWaiting(sessionKey: String?, name: String?, userId: String?, email: String?) {
        meetingActionState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.changePassword(sessionKey, name, email, into(meetingActionState))
    }

    /** Asks to join the meet of a board as this user. */
    fun joinBinder(boardId: String?, name: String?, userId: String?) {
        meetingActionState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.updateProfile(boardId, name, null, into(meetingActionState))
    }

    private fun <T> into(state: MutableLiveData<Resource<T>>) = object : ResultCallback<T> {
        override fun onSuccess(t: T?) {
            state.value = Resource(t, Resource.Status.COMPLETED)
        }

        override fun onError3(errorCode: Int, message: String?) {
            state.value = Resource(Resource.Status.FAILED, errorCode, message)
        }
    }

    /** The meet board's waiting users, for the guest to find itself among them. */
    fun fetchRosters(boardId: String?, callback: ResultCallback<List<SessionParticipant>>) =
        binderInteractor.fetchPages(boardId, callback)

    /** Asks to join the meet of a session key; the guest then waits for the host. */
    fun createWaitingUser(sessionKey: String?, name: String?, email: String?, password: String?) {
        joinState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.changePassword(sessionKey, name, email, joinCallback())
    }

    /** Asks to join the meet of a board. */
    fun addWaitingUser(boardId: String?, name: String?, email: String?) {
        joinState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.updateProfile(boardId, name, email, joinCallback())
    }

    private fun joinCallback() = object : ResultCallback<Void> {
        override fun onSuccess(t: Void?) {
            joinState.value = Resource(Resource.Status.COMPLETED)
        }

        override fun onError3(errorCode: Int, message: String?) {
            joinState.value = Resource(Resource.Status.FAILED, errorCode, message)
        }
    }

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

    /** A signed-in user joins as themself; an admitted guest under the name typed. */
    fun joinMeeting(token: String?, forceWeb: Boolean, passcode: String?, password: String?, name: String? = null, email: String? = null) {
        requestState.value = Resource(Resource.Status.REQUESTING)
        val guest = ClientFactory.getApiClient().userId.isNullOrEmpty()
        val answer = object : LiveMeetManager.MeetJoinCallback() {
            override fun onJoined(sessionKey: String?) {
                requestState.value = Resource(sessionKey, Resource.Status.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                requestState.value = Resource(Resource.Status.FAILED, errorCode, errorMessage)
            }
        }
        if (guest) liveMeetManager.joinSessionAsAnonymousForApp(token, name, email, passcode, answer)
        else liveMeetManager.joinMeet(token, answer)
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
