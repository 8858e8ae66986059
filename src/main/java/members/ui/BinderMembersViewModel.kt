/*
 * Loads one binder through BinderInteractor and turns its members, invitees, outside users and
 * workflow roles into LiveData for a members screen. Construction registers the binder listener
 * and starts a load. onBinderLoaded then attaches the group, requesting-user and workflow
 * listeners, syncs roles and calls loadRoles, which rebuilds assigneeUserIds before refreshMembers
 * splits people into assigned and unassigned lists and queries presence. Presence events change
 * the member objects inside the last published summary and then signal presenceChanged. Write
 * actions publish codes on their own status LiveData, and onCleared detaches the presence listener
 * and cleans up both interactors.
 */
package members.ui

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import client.MEPClient
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import server.ServerConfig
import core.CoreManager
import app.meet.PresenceManager
import core.RequestingUsersListener
import app.model.BinderEntity
import impl.ChatImpl
import com.belrazo.mepsdk.impl.MEPClientDelegateImpl
import com.belrazo.meetsdk.ApiCallback
import app.meet.BinderInteractor
import app.meet.BinderWorkflowInteractor
import interactor.PresenceInteractor
import app.meet.RemoteApi
import app.meet.PresenceApi
import app.meet.ResultCallback
import interactor.UserSession
import app.model.Binder
import app.model.BinderMember
import model.GroupUser
import app.model.ShareLink
import app.model.Workflow
import app.model.WorkflowRole
import app.flow2.ChatSearchRequest
import app.util.BinderUtil
import app.util.WorkflowUtil
import java.util.Locale

class BinderMembersViewModel(binderId: String) : ViewModel() {
    companion object {
        private val TAG = BinderMembersViewModel::class.java.simpleName

        /**
         * Wraps compareMembers so it can be handed to sortedWith in refreshMembers.
         */
        private val MEMBER_ORDER = Comparator<MemberItem> { m1, m2 -> compareMembers(m1, m2) }

        /**
         * Ordering rules: the current user comes first, then internal users before non-internal
         * ones, and among two internal users anyone who is neither client nor guest comes before a
         * client or guest; remaining ties fall back to a case-insensitive display-name compare.
         * Example: internal client "Ann" against internal non-client "Zed" returns 1, so Zed sorts
         * first despite the name.
         */
        private fun compareMembers(m1: MemberItem, m2: MemberItem): Int {
            if (m1.isMyself()) {
                return -1
            } else if (m2.isMyself()) {
                return 1
            }
            // Two non-internal users pass all three branches and are ordered by name alone.
            if (m1.isInternalUser() && !m2.isInternalUser()) {
                return -1
            } else if (!m1.isInternalUser() && m2.isInternalUser()) {
                return 1
            } else if (m1.isInternalUser() && m2.isInternalUser()) {
                if ((m1.isClientUser() || m1.isGuestUser()) && !m2.isClientUser() && !m2.isGuestUser()) {
                    return 1
                } else if (!m1.isClientUser() && !m1.isGuestUser() && (m2.isClientUser() || m2.isGuestUser())) {
                    return -1
                }
            }
            return m1.getDisplayName().compareTo(m2.getDisplayName(), true)
        }

        /**
         * Turns a server error code into a failure status of 300 or above: 120 gives 312, 3000
         * gives 313 and any other code gives 300. For example, a rename failing with 3000 sets
         * renameStatus to 313 and then back to 0.
         */
        private fun mapErrorCode(code: Int): Int {
            return when (code) {
                120 -> 312
                3000 -> 313
                else -> 300
            }
        }
    }

    // Status values: 0 idle, 100 in progress, 200 success, 300 and above failure.
    private val users = MutableLiveData<List<BinderMember>>(emptyList()) // data source from BinderInteractor
    /**
     * removeMember, assignRoleUsers and setOwner all share assignStatus. Each remaining status is
     * written only by its own action.
     */
    private val shareLinkStatus = MutableLiveData(0)
    private val assignStatus = MutableLiveData(0)
    private val addMemberStatus = MutableLiveData(0)
    private val inviteStatus = MutableLiveData(0)
    private val renameStatus = MutableLiveData(0)
    private val deleteStatus = MutableLiveData(0)
    private val shareLinkType = MutableLiveData(0) // 100 when the earliest view token is view only

    /**
     * Plain copy of the binder members from the last refreshMembers, without external users.
     * getMembers hands out this same list object, so callers see it change on the next refresh.
     */
    private val members: MutableList<BinderMember> = ArrayList()
    /**
     * updatePresenceStatus reads this value and edits the members inside it rather than posting a
     * new MembersData.
     */
    private val presenceSummary = MutableLiveData<MembersData>()
    private val unassignedRoles = MutableLiveData<List<RoleItemData>>()
    private val presenceChanged = MutableLiveData<Boolean>()
    private val groupSettingChanged = MutableLiveData<Boolean>()
    private val hasNoMembers = MutableLiveData<Boolean>()
    private val binder = Binder(binderId)
    /**
     * Taken from the binder at construction and may be null. onWorkflowCreated fills it later, and
     * nothing in this class sets it back to null.
     */
    private var workflow: Workflow? = binder.getWorkflow()
    /**
     * User ids found in the workflow, rebuilt by loadRoles. The set drops duplicates and keeps
     * insertion order. refreshMembers and retrieveExternalUsers use it to tell assigned people
     * from the rest.
     */
    private val assigneeUserIds = LinkedHashSet<String>()
    private val binderInteractor: BinderInteractor = BinderInteractor()
    private val roleInteractor: BinderWorkflowInteractor = BinderWorkflowInteractor()
    private val presenceInteractor: PresenceManager = CoreManager.getInstance().getPresenceManager()

    // Indicates whether current login user is the owner of this binder
    private val ownerCheck = lazy {
        // Because this is lazy, the owner answer is computed on first use and then kept for the
        // life of the view model.
        val binderMember = binder.getCurrentMember()
        binderMember != null && binderMember.isOwner()
    }

    /**
     * Keeps users to members whose status is 10, sorted with compareValues on getName, which puts
     * a null name first.
     */
    private val membersCallback: RequestingUsersListener<BinderMember> = object : RequestingUsersListener<BinderMember> {
        override fun onUsersUpdated(onPage: Collection<BinderMember>) {
            val binderMembers = binderInteractor.retrieveRequestingUsers()
            binderMembers.removeIfCompatible { it.getMemberStatus() != 10 }
            // sort members by name
            users.value = binderMembers.sortedWith { m1, m2 -> compareValues(m1.getName(), m2.getName()) }
        }

        override fun onUsersAdded(updated: Collection<BinderMember>) {
            // Only incoming members with status 10 are merged. If none qualify, the list is left
            // untouched and observers are not notified.
            val added = updated.filter {
                it.getMemberStatus() == 10
            }
            if (added.isEmpty()) {
                return
            }
            val binderMembers = mutableListOf<BinderMember>()
            // The non-null assertion holds because users starts as an empty list and is only ever
            // set to non-null lists.
            binderMembers.addAll(users.value!!)
            binderMembers.addAll(added)
            // A single-element list is already in order, so the sort is skipped.
            if (binderMembers.size > 1) {
                // sort members by name
                binderMembers.sortWith { m1, m2 -> compareValues(m1.getName(), m2.getName()) }
            }
            users.value = binderMembers
        }

        override fun onUsersRemoved(deleted: Collection<BinderMember>) {
            // removeAll matches by BinderMember equality. The size check below avoids posting an
            // unchanged list.
            val binderMembers = users.value!!.toMutableList()
            binderMembers.removeAll(deleted)

            // only update when something was removed
            if (binderMembers.size < users.value!!.size) {
                users.value = binderMembers
            }
        }

        override fun onUsersLoaded(updated: MutableCollection<BinderMember>) {
            // The loaded collection is filtered in place and then replaces the whole list, unlike
            // onUsersAdded, which merges.
            updated.removeIfCompatible { it.getMemberStatus() != 10 }
            users.value = updated.sortedWith { m1, m2 -> compareValues(m1.getName(), m2.getName()) }
        }
    }

    /**
     * Every group change ignores its payload and rebuilds the member lists from the binder through
     * refreshMembers.
     */
    private val userGroupListener: RemoteApi.UserGroupListener = object : RemoteApi.UserGroupListener {
        override fun onGroupMembersAdded(users: List<BinderMember>) {
            refreshMembers()
        }

        override fun onGroupMembersUpdated(users: List<BinderMember>) {
            refreshMembers()
        }

        override fun onGroupMembersRemoved(unassignedUsers: List<BinderMember>) {
            refreshMembers()
        }
    }

    /**
     * Workflow updates reload roles. Deletion does nothing, so the workflow held here stays as it
     * was.
     */
    private val sessionListener = object : RemoteApi.WorkflowListener {
        override fun onWorkflowUpdated() {
            loadRoles()
        }

        override fun onWorkflowDeleted() {
        }

        override fun onWorkflowCreated() {
            // The null check means only the first creation event adopts the binder's workflow.
            // Roles are synced before loadRoles so the assignee ids come from the new workflow.
            if (workflow == null && binder.getWorkflow() != null) {
                workflow = binder.getWorkflow()
                roleInteractor.syncRoles(workflow!!)
                loadRoles()
            }
        }

    }

    private val binderListener: RemoteApi.BinderListener = object : RemoteApi.BinderListener {
        override fun onBinderUpdated() {
            // The share-link type is tracked only while the locked-binder feature is on.
            if (isLockedBinderFeatureEnabled()) {
                refreshShareLinkType()
            }
            loadRoles()
        }

        override fun onGroupSettingsUpdated() {
            if (isLockedBinderFeatureEnabled()) {
                refreshShareLinkType()
            }
            // Observers get true on every group-settings change. Nothing here resets it to false.
            groupSettingChanged.value = true
            loadRoles()
        }

        override fun onBinderLoaded(isOnline: Boolean) {
            binderInteractor.setUpdateListener(null)
            // Only the owner gets the group, invited-member and requesting-user feeds, so users
            // stays empty for everyone else.
            if (isCurrentUserCreator()) {
                binderInteractor.setUserGroupListener(userGroupListener)
                binderInteractor.retrieveInvitedMembers(null)
                binderInteractor.setRequestingUsersListener(membersCallback)
            }
            if (isLockedBinderFeatureEnabled()) {
                refreshShareLinkType()
            }
            binderInteractor.setWorkflowListener(sessionListener)
            binderInteractor.subscribeWorkflows()

            // Without a workflow there is nothing to sync yet. onWorkflowCreated covers the case
            // where one appears later.
            if (workflow != null) {
                roleInteractor.syncRoles(workflow!!)
            }
            loadRoles()
        }

        override fun onMembersUpdated(users: List<BinderMember>) {
            // When the current user is among the updated members, hasNoMembers is raised instead
            // of rebuilding the lists.
            if (users.any { it.isMyself() }) {
                hasNoMembers.value = true
            } else {
                refreshMembers()
            }
        }

        override fun onMembersAdded(added: List<BinderMember>) {
            refreshMembers()
        }

        override fun onMembersRemoved(removed: List<BinderMember>) {
            refreshMembers()
        }
    }


    private val presenceListener = object : PresenceApi.PresenceListener {
        override fun onPresenceUpdated(presences: Collection<PresenceApi.PresenceStatus>) {
            // Each platform presence status is converted to PresenceInteractor.Presence before
            // being matched against the shown members.
            updatePresenceStatus(this@BinderMembersViewModel, presences.map { PresenceInteractor.Presence.of(it) })
        }
    }

    /**
     * The binder listener is set before load starts, so a load that reports straight away still
     * reaches onBinderLoaded.
     */
    init {
        binderInteractor.setBinderListener(binderListener)
        binderInteractor.load(binderId, null)
        presenceInteractor.addListener(presenceListener)
    }

    /**
     * Calls back with no value once the binder has a link. Otherwise it reuses the earliest valid
     * view token or creates one, then shortens its URL. The shortened string is discarded, so
     * callers read binder.getLinkId() afterwards.
     */
    private fun ensureShareLink(
        forceUpdate: Boolean,
        callback: ApiCallback<Void>
    ) {
        // An existing link id ends the call at once, and forceUpdate has no effect in that case.
        if (!TextUtils.isEmpty(binder.getLinkId())) {
            callback.onCompleted(null)
            return
        }

        val linkCallback: ApiCallback<String> = object : ApiCallback<String> {
            override fun onCompleted(token: String?) {
                callback.onCompleted(null)
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        }

        val createCallback: ApiCallback<ShareLink> = object : ApiCallback<ShareLink> {
            override fun onCompleted(viewToken: ShareLink?) {
                // A successful create that returns no ShareLink is reported to the caller as error
                // 404.
                if (viewToken == null) {
                    callback.onError(404, "empty view token created")
                    return
                }

                val url = buildViewTokenUrl(viewToken.token)

                binderInteractor.shortenUrl(url, linkCallback)
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        }

        // Reusing the earliest valid token keeps the same link instead of creating a new token on
        // every call.
        var viewToken: ShareLink? = findEarliestViewToken()
        if (viewToken == null) {
            // forceUpdate is passed through. updateShareLinkType sends its anyone flag here, and
            // fetchBinderLink sends false.
            binderInteractor.createViewToken(true, forceUpdate, createCallback)
        } else {
            val url = buildViewTokenUrl(viewToken.token)
            binderInteractor.shortenUrl(url, linkCallback)
        }
    }

    /**
     * Linear scan over valid tokens for the smallest created time. The strict comparison keeps the
     * earlier entry on a tie, so times 50, 20, 20 pick the second token.
     */
    private fun findEarliestViewToken(): ShareLink? {
        val viewTokenList = binderInteractor.retrieveViewTokens().filter { it.isValid() }
        if (viewTokenList.isEmpty()) {
            return null
        }
        var viewToken = viewTokenList[0]
        for (item in viewTokenList.drop(1)) {
            if (viewToken.getCreatedTime() > item.getCreatedTime()) {
                viewToken = item
            }
        }
        return viewToken
    }

    private fun refreshMembers() {
        // Owner status is read once so every branch below uses the same answer.
        val members = binderInteractor.retrieveMembers()
        val isCreator = isCurrentUserCreator()
        val existingMembers = mutableListOf<BinderMember>()
        if (isCreator) {
            // Errors from the invited-member query are ignored, leaving existingMembers empty.
            binderInteractor.retrieveInvitedMembers(object : ApiCallback<List<BinderMember>> {
                override fun onCompleted(response: List<BinderMember>) {
                    existingMembers.addAll(response)
                }

                override fun onError(error: Int, message: String?) {}
            })
        }

        // The cache is replaced before the lists are built, so getMembers matches what the summary
        // shows.
        this.members.clear()
        this.members.addAll(members)

        val externalUsers = retrieveExternalUsers()
        val assigned = mutableListOf<MemberItem>()
        val unassigned = mutableListOf<MemberItem>()
        for (member in members + externalUsers) {
            val memberItem = MemberItem(member)
            // For the owner, members still pending an invite are left out of both lists.
            if (isCreator && member.isPendingInvite()) {
                continue
            } else if (assigneeUserIds.contains(member.getUserId())) {
                assigned.add(memberItem)
            } else {
                unassigned.add(memberItem)
            }
        }
        if (existingMembers.isNotEmpty()) {
            unassigned.addAll(existingMembers.map { MemberItem(it) })
        }

        // sort the members first and then calculate the summary info
        val assignedMembers = assigned.sortedWith(MEMBER_ORDER).map { it.getMember() }.toMutableList()
        val numAssigned = assigned.size
        val unassignedMembers = unassigned.sortedWith(MEMBER_ORDER).map { it.getMember() }.toMutableList()
        // The last count is every member and external user not in the assigned list. Example: 5
        // members, 2 external users and 3 assigned give 4, whichever of them were skipped as
        // pending invites.
        val summary = MembersData(
            assignedMembers,
            numAssigned,
            unassignedMembers,
            members.size + externalUsers.size - assigned.size
        )

        // The summary is published only after the presence query returns, on success or failure,
        // so the first display carries presence where it is available. Only binder members are
        // queried, not external users.
        presenceInteractor.queryPresence(
            members,
            object :
                ResultCallback<Void> {
                override fun onCompleted(v: Void?) {
                    Log.d(TAG, "query presence status successfully.")
                    presenceSummary.value = summary
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage)
                    // Display loaded members even if retrieving presence status failed.
                    presenceSummary.value = summary
                }
            }
        )
    }

    /**
     * Indexes the last summary's members by user id and sets each matching member's status.
     * presenceChanged is raised only when at least one id matched. Here vm is always this view
     * model.
     */
    private fun updatePresenceStatus(
        vm: BinderMembersViewModel,
        presences: Collection<PresenceInteractor.Presence>
    ) {
        // Presence events arriving before the first summary are dropped.
        val summary = vm.presenceSummary.value ?: return
        val users = (summary.getAssignedMembers() + summary.getUnassignedMembers()).associateBy { it.getUserId() }
        var isUserFound = false
        for (item in presences) {
            val user = users[item.userId]
            if (user != null) {
                user.setPresenceStatus(item.status)
                isUserFound = true
            }
        }
        if (isUserFound) {
            vm.presenceChanged.value = true
        }
    }

    /**
     * Starts from the binder's deleted users and, for hybrid binders, adds deleted external
     * members not already present. It then filters by sharing mode, checked in this order: shared
     * with me, shared by me, public, private, none. Internal users survive every branch.
     */
    private fun retrieveExternalUsers(): List<BinderMember> {
        val externalUsers = binder.getDeletedUsers().toMutableList()
        if (BinderUtil.isHybrid(binder)) {
            for (member in binder.getDeletedMembers()) {
                if (member.isExternalUser() && !externalUsers.contains(member)) {
                    externalUsers.add(member)
                }
            }
        }
        return if (binder.isSharedWithMe()) {
            externalUsers.filter { it.isInternalUser() || it.isExternalUser() }
        } else if (binder.isSharedByMe()) {
            val creator = BinderUtil.getCreator(binder)
            externalUsers.filter { it.isInternalUser() || it == creator }
        } else if (binder.isPublicShared()) {
            externalUsers.filter { it.isInternalUser() || (isCurrentUserCreator() && it.isExternalUser()) }
        } else if (binder.isPrivateShared()) {
            // In a privately shared binder, a non-internal user is kept only if the workflow
            // assigns them. This relies on loadRoles having filled assigneeUserIds first.
            externalUsers.filter { it.isInternalUser() || assigneeUserIds.contains(it.getUserId()) }
        } else {
            externalUsers.filter { it.isInternalUser() }
        }
    }

    /**
     * The clear-then-fill must come before refreshMembers; otherwise members would be split by the
     * previous workflow's assignees.
     */
    private fun loadRoles() {
        assigneeUserIds.clear()
        workflow?.let {
            assigneeUserIds.addAll(WorkflowUtil.collectUserIds(it))
        }
        refreshMembers()
        updateUnassignedRoles()
    }

    private fun refreshShareLinkType() {
        val viewToken = findEarliestViewToken()
        // 100 only when the earliest valid token is view-only. No token at all also gives 0.
        shareLinkType.value = if (viewToken?.isViewOnly() == true) 100 else 0
    }

    /**
     * Turns the workflow's role usage counts into RoleItemData sorted by lowercased display name.
     * Locale.ROOT keeps the order the same on every device locale. Without a workflow it returns
     * before posting, so any earlier value stays.
     */
    private fun updateUnassignedRoles() {
        val workflow = workflow ?: return
        val roleMembers = WorkflowUtil.countVariableUsage(workflow)
        val map = roleMembers.map {
            RoleItemData(it.key, it.value)
        }.sortedWith { item1, item2 ->
            val name1 = item1.role.getDisplayName().lowercase(Locale.ROOT)
            val name2 = item2.role.getDisplayName().lowercase(Locale.ROOT)
            name1.compareTo(name2)
        }
        Log.d(TAG, "updateUnassignedRoles, $map")
        unassignedRoles.value = map
    }

    private fun buildViewTokenUrl(token: String): String {
        // The token is placed in the t parameter of a link on the configured server domain.
        return "https://${ServerConfig.getInstance().getDomain()}/applink/binder?action=view&t=$token"
    }

    private fun isCurrentUserCreator(): Boolean {
        return ownerCheck.value
    }

    /**
     * All four conditions must hold: the binder is not shared, encryption is on, the user owns the
     * binder, and the chat policy allows this chat. A null policy counts as allowing it.
     */
    fun isEncryptionManageable(): Boolean {
        val client = MEPClient.getClientDelegate() as MEPClientDelegateImpl
        val chatSecurityImpl = client.getChatPolicy()
        return (!BinderUtil.isShared(binder) &&
                CoreManager.getInstance().getSecurityManager().isEncryptionEnabled() &&
                isCurrentUserCreator() &&   // Login user is owner.
                (chatSecurityImpl == null || chatSecurityImpl.isAllowed(ChatImpl(BinderEntity(binder.getObjectId())))))
    }

    /**
     * Status for removing a member from the binder.
     */
    fun getAssignStatus(): MutableLiveData<Int> {
        return assignStatus
    }

    /**
     * assignStatus moves from 100 to 200 or 300 and is not reset to 0 afterwards.
     */
    fun removeMember(user: BinderMember) {
        assignStatus.value = 100

        binderInteractor.updateMember(user, 30, false, object : ApiCallback<Void> { // Remove from binder.
            override fun onCompleted(v: Void?) {
                assignStatus.value = 200
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                assignStatus.value = 300
            }
        })
    }

    fun getDeleteStatus(): MutableLiveData<Int> {
        return deleteStatus
    }

    fun deleteRole(role: WorkflowRole) {
        // On either outcome the status is set to its result and then to 0 at once, so only
        // observers active at that moment see the result.
        deleteStatus.value = 100
        roleInteractor.deleteRole(role.roleName, object : ApiCallback<Void> {
            override fun onCompleted(vo: Void?) {
                deleteStatus.value = 200
                deleteStatus.value = 0
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                deleteStatus.value = mapErrorCode(errorCode)
                deleteStatus.value = 0
            }
        })
    }

    fun isLockedBinderFeatureEnabled(): Boolean {
        val accountPreference = CoreManager.getInstance().getGroupManager().groupObject
        // Both flags must be true; an account that supports locked binders but has them off
        // reports false.
        return accountPreference.isLockedBinderSupported()
            && accountPreference.isLockedBinderEnabled()
    }

    fun getRenameStatus(): MutableLiveData<Int> {
        return renameStatus
    }

    fun renameRole(role: WorkflowRole, newName: String) {
        renameStatus.value = 100
        roleInteractor.renameRole(role.roleName, newName, object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                renameStatus.value = 200
                renameStatus.value = 0
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                renameStatus.value = mapErrorCode(errorCode)
                renameStatus.value = 0
            }
        })
    }

    fun getShareLinkStatus(): MutableLiveData<Int> {
        return shareLinkStatus
    }

    /**
     * Type 100 sets anyone to true. After the link exists, every valid token whose view-only flag
     * differs from anyone is sent for a type update. When none differ, success is reported
     * directly and the share-link type is refreshed.
     */
    fun updateShareLinkType(type: Int) {
        val anyone = (type == 100)

        shareLinkStatus.value = 100
        val updateCallback: ApiCallback<Void> = object : ApiCallback<Void> {
            override fun onCompleted(vo: Void?) {
                shareLinkStatus.value = 200
                shareLinkStatus.value = 0
                refreshShareLinkType()
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                shareLinkStatus.value = 300
                shareLinkStatus.value = 0
            }
        }

        ensureShareLink(anyone, object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                val viewTokenIds =
                    binderInteractor.retrieveViewTokens().asSequence()
                        .filter { it.isValid() && (it.isViewOnly() != anyone) }
                        .map { it.getId() }
                        .toList()
                if (viewTokenIds.isEmpty()) {
                    // Reaching here means every valid token already has the requested setting.
                    Log.d(TAG, "updateShareLinkType, No view_token with different type retrieved after creation!")
                    shareLinkStatus.value = 200
                    shareLinkStatus.value = 0
                    refreshShareLinkType()
                } else {
                    binderInteractor.updateViewTokenType(viewTokenIds, anyone, updateCallback)
                }
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                shareLinkStatus.value = 300
                shareLinkStatus.value = 0
            }
        })
    }

    /**
     * Detaches presence first. roleInteractor is cleaned up only if a workflow was ever held,
     * while binderInteractor is always cleaned up.
     */
    override fun onCleared() {
        super.onCleared()

        presenceInteractor.removeListener(presenceListener)

        val workflow = workflow
        if (workflow != null) {
            roleInteractor.cleanup()
        }

        binderInteractor.cleanup()
    }

    /**
     * Status for adding a member.
     */
    fun getAddMemberStatus(): MutableLiveData<Int> {
        return addMemberStatus
    }

    /**
     * Status for inviting the users of roles.
     */
    fun getInviteStatus(): MutableLiveData<Int> {
        return inviteStatus
    }

    /**
     * Chains four steps: lookupUser feeds a2, which adds the user by id. b1 then assigns any roles
     * and updates the member with status 20, and c1 reports the result.
     */
    fun addMember(
        user: BinderMember,
        restrict: Boolean = true,
        assignedRoles: List<WorkflowRole> = emptyList(),
        newBelrazoUser: Boolean = false
    ) {
        addMemberStatus.value = 100

        // Filled by a2 before b1 runs, so b1 always reads the looked-up id rather than the empty
        // start value.
        var groupUserId = ""
        val c1: ApiCallback<Void> = object : ApiCallback<Void> {
            override fun onCompleted(vo: Void?) {
                addMemberStatus.value = 200
                addMemberStatus.value = 0
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                addMemberStatus.value = 300
                addMemberStatus.value = 0
            }
        }

        val b1: ApiCallback<Void> = object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                if (assignedRoles.isNotEmpty()) {
                    // Every requested role maps to the same user id. Role assignment is not
                    // awaited before the member update.
                    val roleUserIds = assignedRoles.associate { it.roleName to groupUserId }
                    roleInteractor.assignRoles(roleUserIds)
                }
                binderInteractor.updateMember(user, 20, true, c1)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                addMemberStatus.value = 300
                addMemberStatus.value = 0
            }
        }

        // A user who is already a member stops the chain with 311 or 310, depending on
        // newBelrazoUser. Otherwise the user is added by groupUserId, and b1 then assigns roles and
        // updates the member.
        val a2: ApiCallback<GroupUser> = object : ApiCallback<GroupUser> {
            override fun onCompleted(groupUser: GroupUser) {
                groupUserId = groupUser.userId
                // An existing member ends the chain without calling addMembers.
                if (groupUser.isAlreadyMember()) {
                    if (newBelrazoUser) {
                        addMemberStatus.value = 311
                    } else {
                        addMemberStatus.value = 310
                    }
                    addMemberStatus.value = 0
                } else {
                    binderInteractor.addMembers(
                        listOf(groupUserId),
                        false,
                        false, false, b1
                    )
                }
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                // A 404 lookup for a user with a non-empty id first sends updateMember with status
                // 0 and no callback. Every error then reports 300.
                if (errorCode == 404) {
                    val invitation = user.getUserId()
                    if (!TextUtils.isEmpty(invitation)) {
                        binderInteractor.updateMember(user, 0, true, null)
                    }
                }
                addMemberStatus.value = 300
                addMemberStatus.value = 0
            }
        }

        binderInteractor.lookupUser(user, restrict, a2)
    }


    /**
     * Invites every user id in the map's values, then assigns roles by name. An invite failing
     * with 409 still goes on to the role assignment, while any other error is mapped and reported.
     */
    fun inviteRoleUsers(roleName2UserIds: Map<String, String>) {
        val invitees = ChatSearchRequest()
        invitees.setUserIds(roleName2UserIds.values.toList())

        val c: ApiCallback<Void> = object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                inviteStatus.value = 200
                inviteStatus.value = 0
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                val errorStatus = mapErrorCode(errorCode)
                inviteStatus.value = errorStatus
                inviteStatus.value = 0
            }
        }

        val f1: ApiCallback<Void> = object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                roleInteractor.assignRolesByName(roleName2UserIds, c)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                if (errorCode == 409) {
                    roleInteractor.assignRolesByName(roleName2UserIds, c)
                } else {
                    inviteStatus.value = mapErrorCode(errorCode)
                    inviteStatus.value = 0
                }
            }
        }

        // The in-progress status is set before the invite call so it cannot overwrite a result
        // that comes back quickly.
        inviteStatus.value = 100
        inviteMembers(invitees, f1)
    }

    fun getShareLinkType(): MutableLiveData<Int> {
        return shareLinkType
    }

    fun isInternalOwnerOfUnsharedBinder(): Boolean {
        if (!BinderUtil.isShared(binder)) {
            // The current member is read fresh here instead of through the lazy owner check, and
            // internal status is also required.
            val member = binder.getCurrentMember()
            if (member != null && member.isInternalUser() && member.isOwner()) {
                return true
            }
        }
        return false
    }

    fun getBinder(): Binder {
        return binder
    }

    fun getPresenceSummary(): MutableLiveData<MembersData> {
        return presenceSummary
    }

    fun getHasNoMembers(): MutableLiveData<Boolean> {
        return hasNoMembers
    }

    fun getPresenceChanged(): MutableLiveData<Boolean> {
        return presenceChanged
    }

    fun getGroupSettingChanged(): MutableLiveData<Boolean> {
        return groupSettingChanged
    }

    fun getUsers(): MutableLiveData<List<BinderMember>> {
        return users
    }

    fun getMembers(): List<BinderMember> {
        return members
    }

    fun getUnassignedRoles(): MutableLiveData<List<RoleItemData>> {
        return unassignedRoles
    }

    fun isCurrentUserInternal(): Boolean {
        return UserSession.getInstance().getCurrentUser().isInternalUser()
    }

    fun inviteMembers(invitees: ChatSearchRequest, callback: ApiCallback<Void>) {
        // Uses fixed arguments 200, null, false and false for every invite made through this view
        // model.
        binderInteractor.inviteMembers(invitees, 200, null, false, false, callback)
    }

    fun replaceUser(fromUserId: String, toUserId: String, callback: ApiCallback<Void>) {
        binderInteractor.replaceUser(fromUserId, toUserId, callback)
    }

    fun approveRequest(member: BinderMember, callback: ApiCallback<Void>?) {
        binderInteractor.approveRequest(member, callback)
    }

    /**
     * After ensureShareLink, builds a /w link from the binder's link id. It passes null when the
     * link id is still empty, and errors pass through unchanged.
     */
    fun fetchBinderLink(callback: ApiCallback<String>) {
        ensureShareLink(false, object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                var binderLink: String? = null
                val binderId = binder.getLinkId()
                if (!TextUtils.isEmpty(binderId)) {
                    binderLink = "https://${ServerConfig.getInstance().getDomain()}/w?id=$binderId"
                }
                callback.onCompleted(binderLink)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.onError(errorCode, errorMessage)
            }
        })
    }

    fun declineRequest(member: BinderMember, callback: ApiCallback<Void>) {
        binderInteractor.declineRequest(member, callback)
    }

    /** The user may change who is in the board: its owner, while the board is not shared. */
    fun canEditGroup(): Boolean = isOwnerOfUnsharedBinder()

    /** The user is an internal user with a place in the board. */
    fun canCurrentUserAct(): Boolean = binder.getCurrentMember() != null && isCurrentUserInternal()

    /** Role rows offer their actions (rename, remove) to the board's owner. */
    fun getShowAction(): Boolean = isCurrentUserCreator()

    /** Member and role rows may be changed: the user owns the board. */
    fun getEnabled(): Boolean = isCurrentUserCreator()

    /** Access roles can be picked while adding someone: the board has a flow with roles. */
    fun isFeatureEnabled(): Boolean = workflow != null && !workflow!!.getRoles().isNullOrEmpty()

    /** Assigns each role (by name) to a user; the outcome goes to the assign status. */
    fun assignRoleUsers(roleName2UserIds: Map<String, String>) {
        // On success the roles are reloaded so the assigned and unassigned lists follow the new
        // roles. The status is not reset to 0.
        assignStatus.value = 100
        roleInteractor.assignRolesByName(roleName2UserIds, object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                assignStatus.value = 200
                loadRoles()
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                assignStatus.value = mapErrorCode(errorCode)
            }
        })
    }

    /** Makes the member the board's owner; the outcome goes to the assign status. */
    fun setOwner(member: BinderMember) {
        // On success the member lists are rebuilt. A failure goes through mapErrorCode, so 120
        // shows as 312.
        assignStatus.value = 100
        binderInteractor.blockUser(member, object : ResultCallback<Void> {
            override fun onSuccess(v: Void?) {
                assignStatus.value = 200
                refreshMembers()
            }

            override fun onError3(errorCode: Int, message: String?) {
                assignStatus.value = mapErrorCode(errorCode)
            }
        })
    }

    /** Hands the actions of one member over to another. */
    fun transferOwnership(fromUserId: String, toUserId: String, callback: ResultCallback<Void?>) {
        // Adapts replaceUser's ApiCallback to a ResultCallback, passing the error code and message
        // through unchanged.
        replaceUser(fromUserId, toUserId, object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                callback.onSuccess(null)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.onError(errorCode, errorMessage)
            }
        })
    }

    /** The board's workspace link; a board left without one is reported as 404. */
    fun buildBinderLink(callback: ResultCallback<String>) {
        fetchBinderLink(object : ApiCallback<String> {
            override fun onCompleted(link: String?) {
                // fetchBinderLink returns null when the binder has no link id. Null and empty both
                // become error 404.
                if (link.isNullOrEmpty()) callback.onError(404, "no link") else callback.onSuccess(link)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.onError(errorCode, errorMessage)
            }
        })
    }

    /**
     * Uses the lazy owner answer, so it keeps whatever ownership held at first use, and it has no
     * internal-user requirement.
     */
    fun isOwnerOfUnsharedBinder(): Boolean {
        return !BinderUtil.isShared(binder) && isCurrentUserCreator()
    }
}
