/*
 * Loads the client groups a user can pick from, marks the ones the current user already belongs
 * to, and applies a new selection as membership changes. Every step runs in viewModelScope and
 * turns a callback-based service call into a suspend function through suspendCancellableCoroutine,
 * so each request finishes before the next one starts. loadClientGroups fills clientGroups,
 * clientGroupNames and assignedTeamIds, which updateClientGroupsToUser then diffs against.
 * Progress and outcome are reported through the loadStatus and updateStatus LiveData.
 */
package app.clientgroup

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.meet.UserTeamsInteractor
import app.meet.OrgMemberManager
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.BinderUpdate
import app.model.Team
import app.model.User
import com.google.gson.Gson
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import event.BusEvent
import app.data.Resource
import kotlin.coroutines.resume

class GroupAssignmentViewModel: ViewModel() {
    val clientGroups: MutableList<Team> = ArrayList()
    /**
     * Sorts by name without regard to case, so "alpha" comes before "Beta".
     */
    val groupComparator = Comparator { g1: Team, g2: Team -> g1.name.compareTo(g2.name, ignoreCase = true) }

    val loadStatus = MutableLiveData<Resource<Boolean>>()
    val updateStatus = MutableLiveData<Resource<Boolean>>()

    /**
     * Holds only the teamIds of the fetched groups, not the user's own client teams, despite its
     * name.
     */
    val clientGroupNames: MutableList<String> = ArrayList()
    /**
     * Rebuilt by each load and read by updateClientGroupsToUser as the current membership, so a
     * load must run before an update.
     */
    val assignedTeamIds: MutableList<String> = ArrayList()

    /**
     * Must be set before loading; if it is null, no client teams are merged and no group is marked
     * as assigned.
     */
    var currentUser: User? = null

    private val groupService = UserTeamsInteractor()

    fun loadClientGroups() {

        // The lists are cleared right away, before the coroutine starts, so observers never see
        // entries from an earlier load mixed with new ones.
        assignedTeamIds.clear()
        clientGroupNames.clear()
        clientGroups.clear()

        loadStatus.value = Resource(Resource.Status.REQUESTING)

        viewModelScope.launch {
            val clientTeams = currentUser?.clientTeams
            val sessions = fetchClientGroups()

            // add client group names
            sessions?.let { clientGroupNames.addAll(it.map { it.teamId }) }

            // add client groups: merge the fetched groups with the user's client teams
            if (clientTeams != null) {
                // When sessions is null, nothing is added here, even though the user has client
                // teams.
                sessions?.let {
                    // Fetched groups come first, so on a teamId clash the fetched Team is kept;
                    // for sessions [A, B] and client teams [B, C] the result is A, fetched B, C.
                    val clientGroupsList = (it + clientTeams)
                    // remove duplicates by team id
                    val set = java.util.HashSet<String>()
                    val newList = java.util.ArrayList<Team>()
                    for (element in clientGroupsList) {
                        if (set.add(element.teamId)) {
                            newList.add(element)
                        }
                    }
                    clientGroups.addAll(newList)
                }
            }
            else
                sessions?.let { clientGroups.addAll(it) }

            // add assigned groups
            clientGroups.forEach { group ->
                val groupMembers = loadGroupMembers(group)
                // A failed member lookup returns null, and the group is simply left unassigned.
                groupMembers?.let {
                    val userIDsInGroup = groupMembers.map { it.userId }
                    if (userIDsInGroup.contains(currentUser?.userId))
                        assignedTeamIds.add(group.teamId)
                }

            }
            clientGroups.sortWith(groupComparator)
            // COMPLETED is set even when the fetch failed; in that case the lists are empty.
            loadStatus.value = Resource(Resource.Status.COMPLETED)
        }
    }

    fun updateClientGroupsToUser(newClientGroups: List<Team>) {
        updateStatus.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {

            val  newClientGroupNames = mutableListOf<String>()
            newClientGroups.forEach {
               newClientGroupNames.add(it.teamId)
            }

            // For assigned {A, B} and a selection of [B, C], groupsToAdd is {C} and groupsToRemove
            // is {A}.
            val groupsToAdd = newClientGroupNames.subtract(assignedTeamIds.toSet())
            val groupsToRemove = assignedTeamIds.subtract(newClientGroupNames.toSet())

            currentUser?.let { user ->
                channelFlow {
                    groupsToAdd.forEach {  teamName ->
                        val teamToAdd = Team()
                        teamToAdd.teamId = teamName
                        if (!addUserToGroup(user, teamToAdd)) {
                            updateStatus.value = Resource(Resource.Status.FAILED)
                            cancel()
                        }
                        else
                            send(true)
                    }

                    groupsToRemove.forEach {  teamName ->
                        val teamToRemove = Team()
                        teamToRemove.teamId = teamName
                        if (!removeUserFromGroup(user, teamToRemove)) {
                            updateStatus.value = Resource(Resource.Status.FAILED)
                            cancel()
                        }
                        else
                            send(true)
                    }
                }.collect()
            }

            // notify listeners about the updated client groups
            val gson = Gson()
            // The event carries the selected ids even when currentUser is null and no membership
            // call ran.
            val json = gson.toJson(newClientGroupNames)
            val event = BusEvent(236)
            val data = Bundle()
            data.putString("groups", json)
            event.bundle = data
            EventBus.getDefault().post(event)

            // assignedTeamIds is not refreshed here; it only changes on the next load.
            updateStatus.value = Resource(Resource.Status.COMPLETED)

        }
    }

    private suspend fun addUserToGroup(user: User, team: Team): Boolean =
        suspendCancellableCoroutine { continuation ->
            groupService.removeMembers(listOf(user.userId), team, object: ResultCallback<Void?> {

                override fun onSuccess(result: Void?) {
                    continuation.resume(true)
                }

                // Only code 3000 resumes with false; any other error code resumes with true,
                // exactly like onSuccess.
                override fun onError3(errorCode: Int, message: String?) {
                    // error code 3000 counts as a failure
                    continuation.resume(errorCode != 3000)
                }

            })
        }

    private suspend fun removeUserFromGroup(user: User, team: Team): Boolean =
        suspendCancellableCoroutine { continuation ->
            groupService.addMember(user, team, object: ResultCallback<Void?> {

                override fun onSuccess(result: Void?) {
                    continuation.resume(true)
                }

                // Same mapping as in addUserToGroup: only 3000 resumes with false.
                override fun onError3(errorCode: Int, message: String?) {
                    // error code 3000 counts as a failure
                    continuation.resume(errorCode != 3000)
                }

            })
        }

    private suspend fun loadGroupMembers(team: Team): List<BinderUpdate>? =
        suspendCancellableCoroutine { continuation ->
            groupService.loadBinderItems(team, object: ResultCallback<List<BinderUpdate>?> {
                override fun onSuccess(result: List<BinderUpdate>?) {
                    continuation.resume(result)
                }

                // Errors become null, which the caller cannot tell apart from a group with no
                // member data.
                override fun onError3(errorCode: Int, message: String?) {
                    continuation.resume(null)
                }

            }, true)
        }

    private suspend fun fetchClientGroups(): Collection<Team>? =
        suspendCancellableCoroutine { continuation ->
            if (SessionManager.getInstance().currentUser.isOrgAdmin) {
                val orgMemberManager = OrgMemberManager()
                orgMemberManager.listSessions(object: ResultCallback<Collection<Team>?> {
                    override fun onSuccess(result: Collection<Team>?) {
                        // keep only client groups (type 20)
                        val sessions = result?.filter {it.type == 20}
                        continuation.resume(sessions)
                    }

                    override fun onError3(errorCode: Int, message: String?) {
                        // A null result leaves every list empty in loadClientGroups.
                        continuation.resume(null)
                    }

                })
            }
            else {
                // Unlike the admin branch, these results are not filtered by type.
                groupService.retrieveBinders(object: ResultCallback<Collection<Team>?> {
                    override fun onSuccess(result: Collection<Team>?) {
                        continuation.resume(result)
                    }

                    override fun onError3(errorCode: Int, message: String?) {
                        continuation.resume(null)
                    }

                })
            }
        }
}
