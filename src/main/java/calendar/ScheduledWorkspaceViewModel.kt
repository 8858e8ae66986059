/*
 * Holds the LiveData for one workspace's member panel: the team room, the listed members, all
 * other members plus contacts, a hidden count and a presence-refresh signal. `initialize`
 * registers for presence updates and connection events. Once a connection state change arrives, it
 * publishes a `Room` for the binder and then fetches members and contacts. `refreshMembers`
 * recomputes every list from `scheduledMembers`, `teamMembers` and the team's workflow user map,
 * then queries presence for the shown members. `dispose` disconnects and unregisters the presence
 * listener.
 */
package calendar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import app.core.AppContext
import app.meet.PresenceManager
import app.meet.BinderInteractor
import app.meet.PresenceApi
import app.meet.RemoteApi
import app.meet.ResultCallback
import kotlinx.coroutines.launch
import app.model.BinderMember
import app.model.Room
import app.model.UserBinder
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ScheduledWorkspaceViewModel : ViewModel(), PresenceApi.PresenceListener {
    val teamData = MutableLiveData<Room?>()
    val membersData = MutableLiveData<List<BinderMember>?>()
    val allMembersData = MutableLiveData<List<BinderMember>?>()
    val countData = MutableLiveData<Int>()
    val presenceStatusData = MutableLiveData<Boolean>()

    private var interactor: RemoteApi? = null
    /**
     * Set by `queryPresenceStatus`; `updatePresence` searches only this list.
     */
    private var members: List<BinderMember>? = null //Members whose presence is tracked
    private var presenceManager: PresenceManager? = null
    private var teamMembers: MutableList<BinderMember> = ArrayList()
    private val scheduledMembers: MutableList<BinderMember> = ArrayList() //Scheduled members
    var team: Room? = null
    private val memberComparator: Comparator<BinderMember> =
        MemberComparator()

    /**
     * Puts owners first, then members in the team before those outside it, and falls back to a
     * case-insensitive name order.
     */
    private class MemberComparator : Comparator<BinderMember> {
        override fun compare(u1: BinderMember, u2: BinderMember): Int {
            // When both members are owners, this returns -1 for either order of arguments.
            if (u1.isOwner()) return -1
            if (u2.isOwner()) return 1
            if (u1.isInTeam && !u2.isInTeam) return -1
            if (!u1.isInTeam && u2.isInTeam) return 1
            if (u1.isInTeam && u2.isInTeam) {
                if ((u1.isAdmin || u1.isModerator) && !u2.isAdmin && !u2.isModerator) return 1
                if (!u1.isAdmin && !u1.isModerator && (u2.isAdmin || u2.isModerator)) return -1
            }

            //compare with name.
            return u1.name.compareTo(u2.name, ignoreCase = true)
        }
    }

    private fun queryPresenceStatus(list: List<BinderMember>) {
        // Stored before the query, so presence updates that arrive later can be matched against
        // these same member objects.
        members = list
        presenceManager?.queryStatus(list, object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "query presence status successfully.")
                presenceStatusData.value = true
            }

            // A failure is only logged; `presenceStatusData` is not set.
            override fun onError3(code: Int, message: String) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", code, message)
            }
        })
    }

    /**
     * Suspends until `fetchOnlineUsers` answers; an error resumes with null.
     */
    private suspend fun fetchMembers(): List<BinderMember>? {
        return suspendCoroutine { cont ->
            interactor?.fetchOnlineUsers(MembersCallback(cont))
        }
    }

    private suspend fun fetchTeams(): List<BinderMember>? {
        return suspendCoroutine { cont ->
            interactor?.fetchContacts(TeamsCallback(cont))
        }
    }

    private class MembersCallback(private val continuation: Continuation<List<BinderMember>?>) :
        ResultCallback<List<BinderMember>> {
        override fun onSuccess(result: List<BinderMember>) {
            continuation.resume(result)
        }

        override fun onError3(code: Int, message: String) {
            continuation.resume(null)
        }
    }

    private class TeamsCallback(private val continuation: Continuation<List<BinderMember>?>) :
        ResultCallback<List<BinderMember>> {
        override fun onSuccess(result: List<BinderMember>) {
            continuation.resume(result)
        }

        override fun onError3(code: Int, message: String) {
            continuation.resume(null)
        }
    }

    override fun updatePresence(datas: Collection<PresenceApi.PresenceStatus>) {
        for (member in datas) {
            // Matches by user id; statuses for users not in `members` are ignored. The objects are
            // changed in place, so observers are told only through the flag below.
            val m = members?.firstOrNull { m -> m.id == member.userId }
            m?.presence = member.presence
        }
        presenceStatusData.value = true
    }

    fun dispose() {
        interactor?.disconnect()
        presenceManager?.removeListener(this)
    }

    fun initialize(userBinder: UserBinder) {
        presenceManager = AppContext.get().presenceManager
        presenceManager!!.addListener(this)
        interactor = BinderInteractor()
        interactor?.addListener(object : RemoteApi.EmptySyncListener() {
            override fun onStateChanged(connected: Boolean) {
                super.onStateChanged(connected)
                // Each state change replaces `team` with a fresh `Room` for this binder and then
                // refetches members and contacts.
                team = Room()
                team?.boardId = userBinder.boardId
                teamData.value = team
                subscribeMembersAndTeams()
            }

            // Each member event reloads the whole member list instead of applying the delta.
            override fun onMembersLoaded(members: List<BinderMember>) {
                super.onMembersLoaded(members)
                loadMembers()
            }

            override fun onMembersAdded2(members: List<BinderMember>) {
                super.onMembersAdded2(members)
                loadMembers()
            }

            override fun onMembersRemoved2(members: List<BinderMember>) {
                super.onMembersRemoved2(members)
                loadMembers()
            }
        })
        interactor?.removeListener(object : RemoteApi.UserListener {
            override fun onUsersAdded(users: List<BinderMember>?) {
                teamMembers.addAll(users!!)
                refreshMembers()
            }

            override fun onUsersRemoved(users: List<BinderMember>?) {
                teamMembers.removeAll(users!!)
                refreshMembers()
            }

            override fun onUsersChanged(users: List<BinderMember>?) {
                refreshMembers()
            }
        })
        interactor?.fetchItemDetails(userBinder, null)
    }

    /**
     * `team` must already be set by a connection state change, or `team!!` throws.
     */
    fun refreshMembers() {
        val members = scheduledMembers.filter { m -> !m.isDeleted }
        // The values of the last workflow's user map are compared with member ids to decide who is
        // listed.
        val userIds = team!!.lastWorkflow.userMap.values.toList()
        // Members listed in the team's workflow user map
        val scheduledMembers = members.filter {
            userIds.contains(it.id)
        }.sortedWith(memberComparator)
        membersData.value = scheduledMembers

        // Contacts plus the non-deleted members absent from the user map, sorted with the same
        // comparator.
        val allMembers = mutableListOf<BinderMember>().apply {
            addAll(teamMembers)
            addAll(members.filter { !userIds.contains(it.id) })
        }.sortedWith(memberComparator)
        allMembersData.value = allMembers
        // Counts the fetched members that are not listed, whether deleted or absent from the user
        // map. Example: 10 fetched and 7 listed gives 3.
        countData.value = this.scheduledMembers.size - scheduledMembers.size
        queryPresenceStatus(members)
    }

    private fun loadMembers() {
        interactor?.fetchMembers(object : ResultCallback<List<BinderMember>> {
            override fun onSuccess(result: List<BinderMember>) {
                // The list is replaced only on success; on error the previous members stay.
                scheduledMembers.clear()
                scheduledMembers.addAll(result.toList())
                refreshMembers()
            }

            override fun onError3(code: Int, message: String?) {
            }
        })
    }

    private fun subscribeMembersAndTeams() {
        viewModelScope.launch {
            // Members are fetched first, then contacts; a null result leaves the matching list as
            // it was, and `refreshMembers` runs either way.
            val members = fetchMembers()
            val teams = fetchTeams()
            members?.let {
                scheduledMembers.clear()
                scheduledMembers.addAll(it.toList())
            }
            teams?.let {
                teamMembers.clear()
                teamMembers.addAll(it.toList())
            }
            refreshMembers()
        }
    }

    companion object {
        private const val TAG = "ScheduledWorkspaceViewModel"
    }
}
