package app.clientgroup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.callback.CompletionListener
import app.config.AppServices
import app.core.AppContext
import app.core.ClientFactory
import app.data.Resource
import app.meet.UserTeamsInteractor
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.BinderUpdate
import app.model.Team
import app.model.User
import app.model.UserBinder
import app.protocol.ApiRequest
import app.session.MeetResult
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.Participant
import external.SdkUser
import privatechat.PrivateChatCreator

/**
 * One client group (a team of type 20) as its screens show it: its clients (the team's "members"
 * less its managers), its managers (the team's "managers") and the signed-in user's conversations
 * with its clients. Shared by the group screen, its member lists and the add-members screen of one
 * activity.
 */
class ClientGroupViewModel : ViewModel() {
    val loadStatus = MutableLiveData<Resource<Boolean>>()
    val presenceStatus = MutableLiveData<Resource<Boolean>>()
    /** Adding or saving members; the member list and the add-members screen watch the same save. */
    val addMembersStatus = MutableLiveData<Resource<Boolean>>()
    val removeMembersStatus = MutableLiveData<Resource<Boolean>>()
    val startChatStatus = MutableLiveData<Resource<String>>()
    val startCallStatus = MutableLiveData<Resource<Boolean>>()
    /** The peer of a call just started, for the call screen. */
    val callPeerEvent = MutableLiveData<Participant>()

    val clientMembers: MutableList<BinderUpdate> = ArrayList()
    val managerMembers: MutableList<BinderUpdate> = ArrayList()
    val sharedConversations: MutableList<UserBinder> = ArrayList()

    private var team: Team? = null
    private val groupService = UserTeamsInteractor()

    fun loadTeam(team: Team) {
        this.team = team
        loadStatus.value = Resource(Resource.Status.REQUESTING)
        val managerIds = team.getStringList("managers")
        groupService.loadBinderItems(team, object : ResultCallback<List<BinderUpdate>> {
            override fun onSuccess(result: List<BinderUpdate>?) {
                clientMembers.clear()
                managerMembers.clear()
                result?.forEach { if (it.userId in managerIds) managerMembers.add(it) else clientMembers.add(it) }
                managerIds.filter { id -> managerMembers.none { it.userId == id } }
                    .forEach { managerMembers.add(BinderUpdate(team.binderId, it)) }
                loadSharedConversations()
                loadStatus.value = Resource(Resource.Status.COMPLETED)
            }

            override fun onError3(errorCode: Int, message: String?) {
                loadStatus.value = Resource(Resource.Status.FAILED)
            }
        }, true)
    }

    /** The signed-in user's conversations (not archived) that have a client of the group in them. */
    private fun loadSharedConversations() {
        sharedConversations.clear()
        val ids = clientMembers.map { it.userId }.toSet()
        if (ids.isEmpty()) return
        AppContext.getInstance().channelManager.getBindersByUserIds(ids).values.flatten()
            .filter { !it.isArchived }
            .forEach { b -> if (sharedConversations.none { it.binderId == b.binderId }) sharedConversations.add(b) }
    }

    private fun reload() {
        team?.let { loadTeam(it) }
    }

    // {{ the member lists (BaseMemberFragment, AddMembersFragment)
    fun getMembers(): List<User> = clientMembers

    fun getManagers(): List<User> = managerMembers

    fun getCurrentMembers(): List<User> = clientMembers

    fun membersStatus(): MutableLiveData<Resource<Boolean>> = addMembersStatus

    fun saveStatus(): MutableLiveData<Resource<Boolean>> = addMembersStatus

    fun removeMembersStatus(): MutableLiveData<Resource<Boolean>> = removeMembersStatus
    // }}

    /** Only an org admin changes a group's people (the service refuses anyone else). */
    fun canEditMembers(): Boolean = SessionManager.getInstance().currentUser?.isOrgAdmin == true

    fun isEditable(): Boolean = canEditMembers()

    fun canInteract(member: User): Boolean = !member.isMyself2 && !member.isDisabled

    fun canShowMemberActions(member: User): Boolean = canInteract(member)

    fun canChat(member: User): Boolean = canInteract(member) && (member as? BinderUpdate)?.isPending != true

    fun canCall(member: User): Boolean =
        canInteract(member) && SessionManager.getInstance().group?.isCallEnabled != false

    fun canCallMember(member: User): Boolean = canCall(member)

    fun canMakeManager(member: User): Boolean =
        isEditable() && managerMembers.none { it.userId == member.userId }

    fun isCallRestricted(member: User): Boolean = member.isRestrictedUser

    /** A restricted member can't be called: the call is settled here (refused) and nothing starts. */
    fun tryCall(member: User): Boolean = isCallRestricted(member)

    /** Saves the group's clients as the given list: adds the new ones, removes the ones left out. */
    fun saveMembers(members: List<User>) {
        val t = team ?: return
        val wanted = members.map { it.userId }
        val current = clientMembers.map { it.userId }
        val toAdd = wanted.filter { it !in current }
        val toRemove = clientMembers.filter { it.userId !in wanted }
        addMembersStatus.value = Resource(Resource.Status.REQUESTING)
        val done = { ok: Boolean ->
            if (ok) reload()
            addMembersStatus.value = Resource(if (ok) Resource.Status.COMPLETED else Resource.Status.FAILED)
        }
        val removeRest = { removeAll(t, toRemove, done) }
        if (toAdd.isEmpty()) {
            removeRest()
        } else {
            // UserTeamsInteractor.removeMembers puts the users in the team (GROUP_INVITE).
            groupService.removeMembers(toAdd, t, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) = removeRest()
                override fun onError3(errorCode: Int, message: String?) = done(false)
            })
        }
    }

    private fun removeAll(t: Team, users: List<User>, done: (Boolean) -> Unit) {
        if (users.isEmpty()) {
            done(true)
            return
        }
        // UserTeamsInteractor.addMember takes the user out of the team (GROUP_REMOVE_MEMBER).
        groupService.addMember(users[0], t, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) = removeAll(t, users.drop(1), done)
            override fun onError3(errorCode: Int, message: String?) = done(false)
        })
    }

    fun deleteMember(member: User) {
        val t = team ?: return
        removeMembersStatus.value = Resource(Resource.Status.REQUESTING)
        removeAll(t, listOf(member)) { ok ->
            if (ok) clientMembers.removeAll { it.userId == member.userId }
            removeMembersStatus.value = Resource(if (ok) Resource.Status.COMPLETED else Resource.Status.FAILED)
        }
    }

    /** Makes a client of the group one of its managers. */
    fun changeMemberRole(member: User) = setManager(member, true)

    fun toggleManager(member: User) = setManager(member, managerMembers.none { it.userId == member.userId })

    private fun setManager(member: User, manager: Boolean) {
        val t = team ?: return
        removeMembersStatus.value = Resource(Resource.Status.REQUESTING)
        val req = ApiRequest("GROUP_SET_MANAGER").addParam("team_id", t.teamId)
            .addParam("user_id", member.userId).addParam("is_manager", manager)
        req.objectId = t.binderId
        req.itemId = t.itemId
        ClientFactory.getApiClient().send(req) { resp, _ ->
            if (resp.isSuccess) reload()
            removeMembersStatus.value = Resource(if (resp.isSuccess) Resource.Status.COMPLETED else Resource.Status.FAILED)
        }
    }

    /** Opens the one-on-one chat with the member, making it first when there is none. */
    fun startChat(member: User) {
        startChatStatus.value = Resource(Resource.Status.REQUESTING)
        PrivateChatCreator(object : CompletionListener<String> {
            override fun onSuccess(result: String?) {
                startChatStatus.value = Resource(result, Resource.Status.COMPLETED)
                result?.let { AppServices.openChat(it, 0L, null) }
            }

            override fun onError3(errorCode: Int, message: String?) {
                startChatStatus.value = Resource(Resource.Status.FAILED)
            }
        }).create(member.userId)
    }

    /** Starts an audio call with the member under the topic; the call screen opens on its peer. */
    fun startCall(member: User, topic: String) {
        startCallStatus.value = Resource(Resource.Status.REQUESTING)
        val meet = LiveMeetManager.getInstance()
        meet.startAudioCall(topic, SdkUser(member), null, object : CompletionListener<MeetResult> {
            override fun onSuccess(result: MeetResult?) {
                startCallStatus.value = Resource(Resource.Status.COMPLETED)
                // The invited member is in the new meet's roster.
                meet.participants.firstOrNull { it.userId == member.userId }?.let { callPeerEvent.value = it }
            }

            override fun onError3(errorCode: Int, message: String?) {
                startCallStatus.value = Resource(Resource.Status.FAILED)
            }
        })
    }

    fun startCallWithTopic(member: User, topic: String) = startCall(member, topic)
}
