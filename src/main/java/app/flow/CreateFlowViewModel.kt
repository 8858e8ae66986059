/*
 * Holds the inputs for creating a flow conversation, sends them as one FlowCreationParams to
 * FlowCreator, and reports the outcome through three LiveData values: flowState,
 * createdConversationId and errorState. The caller sets binder, binderObjectData, selectedItems,
 * members, topic, description and workflowKey before calling createFlowConversation, because
 * several derived properties are lazy and keep whatever they read first. On success the code
 * either commits at once, asks for a template switch, or first fetches the binder and may update
 * its notification settings. loadAllUsers merges members with the selected people and team members
 * on a main-thread coroutine scope, which onCleared cancels.
 */
package app.flow

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.board.BoardUtils
import app.util.LinkUtils
import app.meet.FlowCreator
import app.meet.FlowCreationParams
import app.meet.OrgMemberManager
import app.meet.ResultCallback
import app.meet.SessionManager
import app.meet.UserBinderInteractorImpl
import app.model.BinderUpdate
import app.model.Room
import app.model.Team
import app.model.User
import app.model.UserBinder
import app.model.Workflow
import app.contacts.ContactItem
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

open class CreateFlowViewModel : ViewModel() {

    // -------------------------------------------------------------------------
    // Input properties
    // -------------------------------------------------------------------------
    var binder: UserBinder? = null
    /**
     * The lazy properties below parse this once. createFlowConversation reads it directly, and any
     * non-empty value turns a successful creation into SWITCHING_TEMPLATE.
     */
    var binderObjectData: String? = null
    /**
     * Only items whose value is a User or Team take part in loadAllUsers; invitees keeps just the
     * Users.
     */
    var selectedItems: List<ContactItem<*>>? = null
    /**
     * Sent as-is in the creation params. loadAllUsers re-keys these users by userId, so the keys
     * used here do not carry over.
     */
    val members = mutableMapOf<String, User>()
    var topic: String = ""
    var description: String = ""
    var workflowKey: String = ""

    // -------------------------------------------------------------------------
    // LiveData outputs
    // -------------------------------------------------------------------------
    /** Conversation ID set when flow creation succeeds. */
    val createdConversationId = MutableLiveData<String>()

    /** Error code and message of a failed creation. */
    val errorState = MutableLiveData<APIError>()

    /** Current state of flow creation. */
    val flowState = MutableLiveData<FlowState>()

    /** The same outcomes under the names the preview screen observes. */
    val createdBinderId get() = createdConversationId
    /**
     * These getters return the same LiveData objects as the fields above, so observers of either
     * name get identical updates.
     */
    val createError get() = errorState
    val createStatus get() = flowState

    /** The people among the picked viewers. */
    val invitees: List<User>? get() = selectedItems?.mapNotNull { it.value as? User }

    // -------------------------------------------------------------------------
    // Coroutine scope
    // -------------------------------------------------------------------------
    private val viewModelJob = SupervisorJob()
    /**
     * Main dispatcher, so loadAllUsers runs and calls back on the main thread.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    // -------------------------------------------------------------------------
    // Lazy computed properties
    // -------------------------------------------------------------------------
    val workflowFields: Map<String, String> by lazy {
        // Lazy, so it is computed on first read. If binder is still null then, this stays empty
        // even after binder is set.
        binder?.workflow?.fieldValues ?: emptyMap()
    }

    val workflowDescription: String by lazy {
        binder?.workflow?.description ?: ""
    }

    val workflowName: String by lazy {
        binder?.workflow?.name ?: ""
    }

    /**
     * Computed once on first read, so a later change to binderObjectData is not reflected here.
     */
    private val binderDataPresent: Boolean by lazy {
        !binderObjectData.isNullOrEmpty()
    }

    val isBinderDataPresent: Boolean get() = binderDataPresent

    /**
     * Null for a null or empty string. binderName and binderDescription each build their own Room
     * from the same string.
     */
    val binderObject: Room? by lazy {
        binderObjectData?.takeIf { it.isNotEmpty() }?.let { Room(it) }
    }

    val binderName: String by lazy {
        binderObjectData?.takeIf { it.isNotEmpty() }?.let { Room(it).name } ?: ""
    }

    val binderDescription: String by lazy {
        binderObjectData?.takeIf { it.isNotEmpty() }?.let { Room(it).description } ?: ""
    }

    /**
     * Open, so a subclass can supply the workflow whose fields feed the template fields in
     * createFlowConversation.
     */
    open val workflow: Workflow? get() = binder?.workflow

    /**
     * An empty id skips the existing-workflow check in createFlowConversation.
     */
    open val binderId: String get() = binder?.boardId.orEmpty()

    val isBinderSecured: Boolean get() = binder?.isDeleted ?: false

    /** Returns true when the currently-logged-in user is already in [members]. */
    fun isCurrentUserMember(): Boolean {
        val currentUserId = SessionManager.getInstance().currentUser.userId
        // TextUtils.equals treats two nulls as equal, so a null current id matches a member with a
        // null id.
        return members.values.any { TextUtils.equals(currentUserId, it.userId) }
    }

    /**
     * Returns true when the number of workflow field values differs from
     * the number of assembled members.
     */
    fun hasMemberCountMismatch(): Boolean = workflowFields.size != members.size

    /**
     * Returns true when [roleName] is among the assignee ids of a workflow step of type 70.
     */
    fun hasRoleMember(roleName: String): Boolean {
        // The return inside forEach leaves hasRoleMember itself. For example, a type-70 step with
        // assignee ids a and b makes hasRoleMember("b") true.
        binder?.workflow?.steps?.forEach { step ->
            if (step.type == 70) {
                val assigneeIds = step.assignees.map { it.id }
                if (assigneeIds.contains(roleName)) {
                    return true
                }
            }
        }
        return false
    }

    // -------------------------------------------------------------------------
    // Core business logic — flow creation
    // -------------------------------------------------------------------------

    /**
     * Commits the flow conversation to the backend.
     * State transitions:
     *   COMMITTING → COMMITTED   (success, conversationId emitted)
     *   COMMITTING → SWITCHING_TEMPLATE   (existing workflow, must switch)
     *   COMMITTING → FAILED      (API error)
     */
    fun createFlowConversation() {
        Log.d("CreateFlowViewModel", "createFlowConversation: ")
        // Set before any check, so observers see COMMITTING even when the guard below stops early.
        flowState.value = FlowState.COMMITTING

        val flowCreator = FlowCreator()
        // The arguments are positional. The cover and banner flags are true when binderObject is
        // null or lacks one; for example, empty binderObjectData makes both true.
        val mention = FlowCreationParams(
            binderId,
            topic,
            description,
            members,
            emptyMap(),
            LinkUtils.fromContacts(selectedItems),
            null,
            false,
            FlowTemplates.buildTemplateFields(workflow, this.topic),
            workflowKey,
            binderObjectData,
            0L,
            binderObject?.hasCover() != true,
            binderObject?.hasBanner() != true,
            isPrivateFlow
        )

        // Guard: check whether a template workflow already exists on this binder.
        if (!TextUtils.isEmpty(mention.binderId)) {
            // An existing workflow with steps or items stops creation before any request;
            // otherwise its template key is copied into the params.
            Room(mention.binderId).lastWorkflow?.let { binderWorkflow ->
                if (binderWorkflow.steps.isNotEmpty() || binderWorkflow.binderItems.isNotEmpty()) {
                    Log.w("CreateFlowViewModel", "useTemplate: workflow is not empty!")
                    flowState.value = FlowState.SWITCHING_TEMPLATE
                    return
                }
                mention.setTemplateKey(binderWorkflow.templateKey)
            }
        }

        flowCreator.createFlow(mention, object : ResultCallback<String> {
            override fun onSuccess(conversationId: String?) {
                // A null or empty id counts as failure and reports code 404.
                if (!TextUtils.isEmpty(conversationId)) {
                    // When binder data was given, no conversation id is published and the screen
                    // is told to switch template instead.
                    if (!binderObjectData.isNullOrEmpty()) {
                        Log.d("CreateFlowViewModel", "createFlowConversation: switch to template")
                        flowState.value = FlowState.SWITCHING_TEMPLATE
                        return
                    }
                    // A plain conversation commits at once. Otherwise the id is looked up as a
                    // binder name so default notifications can be applied first.
                    if (mention.isConversation) {
                        // Not null here, because the emptiness check above passed.
                        createdConversationId.value = conversationId!!
                        flowState.value = FlowState.COMMITTED
                    } else {
                        UserBinderInteractorImpl().let { interactor ->
                            interactor.getBinderByName(conversationId!!, object : ResultCallback<UserBinder?> {
                                override fun onSuccess(binderResult: UserBinder?) {
                                    binderResult?.let { b ->
                                        if (BoardUtils.shouldApplyDefaultNotifications(b)) {
                                            Log.d("CreateFlowViewModel", "createFlowConversation: apply default notifications setting")
                                            // Success and error both commit with the same id, so a
                                            // failed notification update never fails creation.
                                            interactor.updateBinder(b, object : ResultCallback<Void> {
                                                override fun onSuccess(result: Void?) {
                                                    createdConversationId.value = conversationId
                                                    flowState.value = FlowState.COMMITTED
                                                }

                                                override fun onError3(errorCode: Int, errorMessage: String?) {
                                                    createdConversationId.value = conversationId
                                                    flowState.value = FlowState.COMMITTED
                                                }
                                            })
                                        } else {
                                            createdConversationId.value = conversationId
                                            flowState.value = FlowState.COMMITTED
                                        }
                                    }
                                    // A null binder never enters the let block above, so this is
                                    // its only outcome: FAILED with 404.
                                    if (binderResult == null) {
                                        flowState.value = FlowState.FAILED
                                        errorState.value = APIError(404, "failed to create flow conversation")
                                    }
                                }

                                override fun onError3(errorCode: Int, errorMessage: String?) {
                                    // LiveData notifies synchronously, so a flowState observer
                                    // reacting to FAILED still sees the previous errorState.
                                    flowState.value = FlowState.FAILED
                                    errorState.value = APIError(errorCode, errorMessage)
                                }
                            })
                        }
                    }
                } else {
                    flowState.value = FlowState.FAILED
                    errorState.value = APIError(404, "failed to create flow conversation")
                }
            }

            override fun onError3(errorCode: Int, errorMessage: String?) {
                flowState.value = FlowState.FAILED
                errorState.value = APIError(errorCode, errorMessage)
            }
        })
    }

    // -------------------------------------------------------------------------
    // Team member loading
    // -------------------------------------------------------------------------

    /**
     * Iterates all selected items (users + teams), fetches team members via
     * [OrgMemberManager], and merges with already-assembled [members].  The
     * merged list is delivered via [callback].
     */
    fun loadAllUsers(callback: ResultCallback<List<User>>) {
        // Keyed by userId, so duplicates collapse and later entries win. For example, member u1
        // followed by selected user u1 leaves one entry, the selected one.
        val allUsers = mutableMapOf<String, User>()
        viewModelScope.launch {
            // Always include already-assembled User entries.
            members.values.forEach { user -> allUsers[user.userId] = user }

            // A local copy, so the null check and the loop use the same list.
            val items = selectedItems
            if (items == null) {
                // With no selection, the callback gets only the assembled members.
                callback.onSuccess(allUsers.values.toList())
            } else {
                for (item in items) {
                    // Values that are neither User nor Team are skipped.
                    when (val value = item.value) {
                        is User -> allUsers[value.userId] = value
                        is Team -> {
                            // Teams are fetched one after another. A failed fetch returns null, so
                            // that team adds nobody and no error reaches the callback.
                            val teamMembers = fetchTeamMembers(value)
                            teamMembers?.forEach { bm -> allUsers[bm.userId] = bm }
                        }
                    }
                }
                // The callback is only ever given onSuccess; onError3 is never called.
                callback.onSuccess(allUsers.values.toList())
            }
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private suspend fun fetchTeamMembers(userTeam: Team): List<BinderUpdate>? =
        suspendCancellableCoroutine { cont ->
            val orgMemberManager = OrgMemberManager()
            // The manager is closed on both paths before the coroutine resumes.
            orgMemberManager.listMembers(userTeam, object : ResultCallback<List<BinderUpdate>> {
                override fun onSuccess(response: List<BinderUpdate>) {
                    orgMemberManager.close()
                    cont.resume(response, null)
                }

                override fun onError3(code: Int, message: String) {
                    orgMemberManager.close()
                    // Errors become null, so the caller treats a failed team like an empty one.
                    cont.resume(null, null)
                }
            })
        }

    override fun onCleared() {
        super.onCleared()
        // Cancels any pending loadAllUsers coroutine, so its callback may never run.
        // createFlowConversation callbacks are not tied to this job.
        viewModelJob.cancel()
    }

    /**
     * Subclasses override this value, which is passed to FlowCreationParams.
     */
    open val isPrivateFlow: Boolean
        get() = false
}
