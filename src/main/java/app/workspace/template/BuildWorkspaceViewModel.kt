/*
 * Edits the steps of a workflow template to match the user's choices in sections, then creates a
 * flow workspace through the parent CreateFlowViewModel. Each remote call is a callback API
 * wrapped as a suspend function with suspendCancellableCoroutine, which resumes with the result or
 * throws PortalError carrying the error code and message. launchWorkspace runs the edits in a
 * fixed order inside viewModelScope: remove unchecked steps, remove uploaded file requests, rename
 * changed file requests and append new ones, then call createFlowConversation. File-request edits
 * create temporary boards, whose interactors are collected in interactors and disconnected in
 * onCleared. Separately, filterTemplateListWithSignup loads and sorts the sign-up templates into
 * the templates LiveData.
 */
package app.workspace.template

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.flow.CreateFlowViewModel
import app.flow.FlowState
import app.flow2.ActionData
import app.flow2.ApprovalStepData
import app.flow2.FlowStepTemplate
import app.meet.TransactionSession
import app.meet.BaseObjectLoader
import app.meet.BinderInteractor
import app.meet.BinderWorkflowInteractor
import app.meet.BinderWorkflowService
import app.meet.TaldaNixManager
import app.meet.NewWorkflowStepData
import app.meet.PortalError
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.meet.SessionApi
import app.meet.SessionManager2
import app.meet.TransactionListInteractor
import app.model.Room
import app.model.Transaction
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowStep
import app.meet.BinderService
import app.util.BinderUtil
import filerequest.FileRequestViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.data.Resource
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/*
 *  View model that updates the steps of a workflow template and then
 *  creates a flow-based workspace from it.
 */
class BuildWorkspaceViewModel : CreateFlowViewModel() {
    companion object {
        private const val TAG = "BuildWorkspaceViewModel"
    }

    /**
     * When set, this board's lastWorkflow and objectId take precedence over binder in the workflow
     * and binderId overrides; while null, both fall back to binder.
     */
    private var board: Room? = null

    var templateOrgId = ""
    var selectedTemplate : UserBinder? = null
    /**
     * Sign-up templates for the picker, published as REQUESTING, then COMPLETED with the sorted
     * list, or FAILED with the PortalError code and message.
     */
    val templates = MutableLiveData<Resource<List<UserBinder>>>()
    private val loading = MutableLiveData<Resource<Boolean>>()
    /**
     * User-edited template content; each edit pass reads only the first section of the type it
     * needs (FILE_REQUESTS or MORE_ACTIONS), so later sections of the same type are ignored.
     */
    val sections = ArrayList<Section>()
    /**
     * Interactors created for temporary boards; they stay connected so their listeners can fire,
     * and are disconnected in onCleared.
     */
    private val interactors = ArrayList<RemoteApi>()
    /**
     * Invoked at the start of the launch coroutine, before any workflow edit or workspace
     * creation.
     */
    var launchCallback : (() -> Unit)? = null

    /**
     * Suspends until the flow service creates a step after lastRemoteStep from data, resuming with
     * Unit or throwing PortalError with the service's error code and message.
     */
    private suspend fun addFileRequestToFlow(
        flowService: BinderWorkflowService,
        lastRemoteStep: WorkflowStep,
        data: NewWorkflowStepData
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        Log.d(TAG, "addFileRequestToFlow: ")
        flowService.createStep(lastRemoteStep, data,
                object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "addFileRequestToFlow: success")
                        continuation.resume(Unit, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "addFileRequestToFlow: errorCode=$errorCode, message=$message")
                        continuation.resumeWithException(PortalError(errorCode, message))
                    }
                })
    }

    /**
     * Appends a step for each file request that has no remote step yet, each backed by a fresh
     * temporary board holding a new file-request transaction. Requests are handled one after
     * another, since every call below suspends until the service answers.
     */
    private suspend fun addNewFileRequests(workflow: Workflow) {
        Log.d(TAG, "addNewFileRequests: begin")
        val flowService = BinderWorkflowInteractor()
        flowService.init(workflow, null)

        // Retrieve all file request of current template.
        val section = sections.firstOrNull { it.type == SectionType.FILE_REQUESTS }
        val items = section?.items
        // This requires at least one file-request item that already has a remote step. If items
        // exist but none has a step, lastRemoteStep is null and no new steps are added.
        val lastRemoteStep = items?.lastOrNull { it.step != null }?.step
        Log.d(TAG, "addNewFileRequests: last remote step -> $lastRemoteStep")
        items?.let {
            // Add the new file requests of current template to the flow.
            var offset = 1
            for (item in it) {
                // offset grows only for these new items, so the first new request gets offset 1,
                // the second 2, and so on, whatever existing items lie between them.
                if (item is LocalFileRequest && item.step == null) {
                    try {
                        // Create a new board, and a file request in it.
                        val board = createTempBoard()
                        val viewToken = generateBoardViewToken(board)
                        // A missing file name becomes an empty string, used both as the
                        // transaction name and the step name.
                        val fileName = item.fileName ?: ""
                        val baseObj = createFileRequest(board, fileName)
                        // The current user is passed in both slots of the list given to the new
                        // step.
                        val yourself = SessionManager2.getInstance().currentUser

                        // Add step.
                        if (lastRemoteStep != null) {
                            // Spaces new steps 100 apart after the last remote step: with
                            // orderNumber 500, the first new request gets 600 and the second 700.
                            val order = lastRemoteStep.orderNumber + 100 * offset
                            val data = NewWorkflowStepData(
                                30,
                                null, fileName, order,
                                listOf(yourself, yourself),
                                board.objectId, viewToken, baseObj,
                                null)
                            addFileRequestToFlow(flowService, lastRemoteStep, data)
                        }
                    } catch (e: PortalError) {
                        // Only PortalError is caught, so a failed request is logged and skipped
                        // while later ones are still tried; the finally block still advances
                        // offset, keeping later orders at the same spacing. Other exceptions leave
                        // the loop.
                        e.printStackTrace()
                    } finally {
                        // Update the offset for next iteration.
                        offset++
                    }
                }
            }
        }
        Log.d(TAG, "addNewFileRequests: end")
    }

    /**
     * Creates a file-request transaction in board from a two-step approval template: step 1 gives
     * the current user the upload action, step 2 gives the same user Reopen and Confirm buttons.
     * Resumes with the created transaction, which may be null, or throws PortalError.
     */
    private suspend fun createFileRequest(board: Room, actionName: String) =
            suspendCancellableCoroutine<Transaction?> { continuation ->
        Log.d(TAG, "createFileRequest: actionName=$actionName")
        val service = TransactionListInteractor()
        service.setBinder(board)

        val actionData = ActionData()
        actionData.actionName = actionName
        actionData.timestamp = 0L
        val step1 = ApprovalStepData()
        step1.user = SessionManager2.getInstance().currentUser
        step1.type = 0
        step1.order = 1
        step1.actions.add(FileRequestViewModel.uploadAction())
        actionData.steps.add(step1)
        val step2 = ApprovalStepData()
        step2.user = SessionManager2.getInstance().currentUser
        step2.type = 0
        step2.order = 2
        step2.actions.add(
            Transaction.ApprovalAction(
                "Button1",
                "normal",
                "Reopen",
                "this is payload field",
                "reopened",
                false,
                false,
                false,
                "ACTION_TYPE_REOPEN")
        )
        step2.actions.add(
            Transaction.ApprovalAction(
                "Button2",
                "branding",
                "Confirm",
                "this is payload field",
                "Confirmed",
                false,
                false,
                false,
                "ACTION_TYPE_CONFIRM")
        )
        actionData.steps.add(step2)
        service.createTransactionWithTemplate(actionData, true,
                object : ResultCallback<Transaction?> {
                    override fun onSuccess(response: Transaction?) {
                        Log.d(TAG, "createFileRequest: success")
                        continuation.resume(response)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "createFileRequest: errorCode=$errorCode, message=$message")
                        continuation.resumeWithException(PortalError(errorCode, message))
                    }
                })
    }

    /**
     * Copies baseObj from srcBinder into destBinder through a TransactionListInteractor bound to
     * the source, resuming with the copy, which may be null, or throwing PortalError.
     */
    private suspend fun copyTransactionTo(baseObj: Transaction,
                                          srcBinder: Room,
                                          destBinder: Room) =
            suspendCancellableCoroutine<Transaction?> { continuation ->
        Log.d(TAG, "copyTransactionTo: srcBinder=$srcBinder, destBinder=$destBinder")
        val service = TransactionListInteractor()
        service.setBinder(srcBinder)
        service.copyTransactionToBinder(
            baseObj,
            destBinder,
            true,
            object : ResultCallback<Transaction?> {
                override fun onSuccess(response: Transaction?) {
                    Log.d(TAG, "copyTransactionTo: success")
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "copyTransactionTo: errorCode=$errorCode, message=$message")
                    continuation.resumeWithException(PortalError(errorCode, message))
                }
            })
    }

    /**
     * Creates a temporary binder, then waits for a BinderInteractor fetching its details to report
     * a state change before resuming with a Room for that id. Status and warning callbacks end the
     * wait with PortalError instead.
     */
    private suspend fun createTempBoard() =
            suspendCancellableCoroutine<Room> { continuation ->
        Log.d(TAG, "createTempBoard: ")
        BinderService.getInstance().getUserBinderManager().createTempBinder(object : ResultCallback<UserBinder?> {
            override fun onSuccess(response: UserBinder?) {
                val interactor = BinderInteractor()
                interactor.addListener(object : RemoteApi.EmptySyncListener() {
                    override fun onStateChanged(isEnabled: Boolean) {
                        Log.d(TAG, "createTempBoard: success")
                        // The isActive checks let only the first listener event resume the
                        // coroutine; resuming a continuation a second time throws
                        // IllegalStateException.
                        if (continuation.isActive) continuation.resume(Room(response?.id))
                    }

                    override fun onStatus(errorCode: Int, message: String?) {
                        if (continuation.isActive) continuation.resumeWithException(PortalError(errorCode, message))
                    }

                    override fun onWarningCode(errorCode: Int, message: String?) {
                        if (continuation.isActive) continuation.resumeWithException(PortalError(errorCode, message))
                    }
                })
                // With a null response the fetch runs with an empty id, and the Room above is
                // built from a null id.
                interactor.fetchDetails(response?.id ?: "", null)
                // Kept so the interactor and its listener stay registered until unloadInteractors
                // disconnects it.
                interactors.add(interactor)
            }

            override fun onError(errorCode: Int, message: String?) {
                continuation.resumeWithException(PortalError(errorCode, message))
            }
        })
    }

    /**
     * Gets a view token for board's objectId; both file-request passes place it next to the board
     * id in the step data they build.
     */
    private suspend fun generateBoardViewToken(board: Room) =
            suspendCancellableCoroutine<String> { continuation ->
        BinderUtil.generateViewToken(board.objectId,
            object : ResultCallback<String> {
                override fun onSuccess(response: String) {
                    Log.d(TAG, "generateBoardViewToken: success -> $response")
                    continuation.resume(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "generateBoardViewToken: errorCode=$errorCode, message=$message")
                    continuation.resumeWithException(PortalError(errorCode, message))
                }
            })
    }

    /**
     * Loads a transaction reachable through viewToken: first the binder the token opens, then the
     * transaction with objectId inside it. An error from either call throws PortalError; the
     * loaded binder itself is not returned.
     */
    private suspend fun loadBaseObject(viewToken: String?, objectId: Long) =
            suspendCancellableCoroutine<Transaction> { continuation ->
        Log.d(TAG, "loadBaseObject: ")
        val loader = BaseObjectLoader()
        loader.setViewToken(viewToken)
        loader.loadBinder(null, object : ResultCallback<Room> {
            override fun onSuccess(response: Room) {
                loader.loadTransaction(objectId, object : ResultCallback<Transaction> {
                    override fun onSuccess(response: Transaction) {
                        Log.d(TAG, "loadBaseObject: success")
                        continuation.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resumeWithException(PortalError(errorCode, message))
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                continuation.resumeWithException(PortalError(errorCode, message))
            }
        })
    }

    /**
     * Resumes with true once the service's loadBinderInfo call for step succeeds, otherwise throws
     * PortalError; both removal passes call it for each step they match.
     */
    private suspend fun removeFlowStep(flowService: BinderWorkflowService, step: WorkflowStep) =
            suspendCancellableCoroutine<Boolean> { continuation ->
        flowService.loadBinderInfo(step,
            object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "removeFlowStep: success")
                    continuation.resume(true, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "removeFlowStep: errorCode=$errorCode, message=$message")
                    continuation.resumeWithException(PortalError(errorCode, message))
                }
            })
    }

    /**
     * Handles MORE_ACTIONS items the user unchecked: each is matched to a remote step of workflow
     * by clientUuid and passed to removeFlowStep; items with no match are skipped.
     */
    private suspend fun removeUncheckedSteps(workflow: Workflow) {
        Log.d(TAG, "removeUncheckedSteps: begin")
        val flowService = BinderWorkflowInteractor()
        flowService.init(workflow, null)

        val section = sections.firstOrNull { it.type == SectionType.MORE_ACTIONS }
        val items = section?.items
        items?.let {
            for (item in it) {
                if (item is LocalCheckableStep && !item.isChecked) {
                    val remoteStep = workflow.steps.firstOrNull {
                        it.clientUuid == item.step.clientUuid
                    }
                    Log.d(TAG, "removeUncheckedSteps: remote step uuid -> ${remoteStep?.clientUuid}")
                    if (remoteStep != null) {
                        Log.d(TAG, "removeUncheckedSteps: removing $remoteStep...")
                        removeFlowStep(flowService, remoteStep)
                    }
                }
            }
        }
        Log.d(TAG, "removeUncheckedSteps: end")
    }

    /**
     * Handles FILE_REQUESTS items marked isUploaded, matching each to a remote step by clientUuid
     * and passing it to removeFlowStep.
     */
    private suspend fun removeUnusedFileRequests(workflow: Workflow) {
        Log.d(TAG, "removeUnusedFileRequests: begin")
        val flowService = BinderWorkflowInteractor()
        flowService.init(workflow, null)

        val section = sections.firstOrNull { it.type == SectionType.FILE_REQUESTS }
        val items = section?.items
        items?.let {
            for (item in it) {
                if (item is LocalFileRequest && item.isUploaded) {
                    val remoteStep = workflow.steps.firstOrNull {
                        // When item.step is null the comparison is against null, so only a remote
                        // step whose clientUuid is also null would match.
                        it.clientUuid == item.step?.clientUuid
                    }
                    Log.d(TAG, "removeUnusedFileRequests: remote step uuid -> ${remoteStep?.clientUuid}")
                    if (remoteStep != null) {
                        Log.d(TAG, "removeUnusedFileRequests: removing $remoteStep...")
                        removeFlowStep(flowService, remoteStep)
                    }
                }
            }
        }
        Log.d(TAG, "removeUnusedFileRequests: end")
    }

    /**
     * Renames the base object held by interactor; the remaining updateBaseObject arguments are
     * passed as the fixed null, -1 and false values shown. Resumes with true or throws
     * PortalError.
     */
    private suspend fun updateBaseObjName(interactor: SessionApi, name: String?) =
            suspendCancellableCoroutine<Boolean> { continuation ->
                Log.d(TAG, "updateTempBaseObj: newName=$name")
                interactor.updateBaseObject(
                        name, null, -1L,
                        null, null, false, false,
                        object : ResultCallback<Boolean?> {
                    override fun onSuccess(response: Boolean?) {
                        Log.d(TAG, "updateBaseObjName: success")
                        continuation.resume(true, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "updateBaseObjName: updating failure, errorCode=$errorCode, " +
                                "message=$message")
                        continuation.resumeWithException(PortalError(errorCode, message))
                    }
                })
            }

    /**
     * Saves name on the step tied to interactor, with flowTemplate pointing the step at a board,
     * its view token and a transaction.
     */
    private suspend fun updateStepName(interactor: SessionApi, name: String?, flowTemplate: FlowStepTemplate) =
            suspendCancellableCoroutine<Boolean> { continuation ->
        Log.d(TAG, "updateStepName: newName=$name")
        interactor.saveStep(name, null, 0L, false, flowTemplate,
                object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "updateStepName: success")
                        continuation.resume(true, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "updateStepName: updating failure, errorCode=$errorCode, message=$message")
                        continuation.resumeWithException(PortalError(errorCode, message))
                    }
                })
    }

    /**
     * For each file request whose name changed, builds a renamed copy of its transaction on a
     * fresh temporary board and points the remote step at it. The sequence is: load the original
     * through the step's tmpBoardViewToken, copy it to the new board, rename the copy, then save
     * the step name with a template for the new board.
     */
    private suspend fun updateExistingFileRequests(workflow: Workflow) {
        Log.d(TAG, "updateExistingFileRequests: begin")
        val flowService = BinderWorkflowInteractor()
        flowService.init(workflow, null)

        // Retrieve all file request of current template.
        val section = sections.firstOrNull { it.type == SectionType.FILE_REQUESTS }
        val items = section?.items
        items?.let {
            // Update the existing file requests in current template.
            for (item in it) {
                if (item is LocalFileRequest && item.isNameChanged()) {
                    val remoteStep = workflow.steps.firstOrNull {
                        it.clientUuid == item.step?.clientUuid
                    }
                    Log.d(TAG, "updateExistingFileRequests: remote step uuid -> ${remoteStep?.clientUuid}")
                    if (remoteStep != null) {
                        Log.d(TAG, "updateExistingFileRequests: updating $remoteStep...")

                        // Create a new board, and copy transaction.
                        val board = createTempBoard()
                        val viewToken = generateBoardViewToken(board)

                        // Load base object, and copy it to an empty board.
                        val remoteBaseObj = remoteStep.baseObject as Transaction
                        val baseObjId = remoteBaseObj.sequence
                        val baseObj = loadBaseObject(remoteStep.tmpBoardViewToken, baseObjId)
                        Log.d(TAG, "updateExistingFileRequests: baseObj=$baseObj")
                        // The source Room is built from the loaded object's own binderId, not from
                        // the remote step.
                        val copiedObj = copyTransactionTo(baseObj, Room(baseObj.binderId), board)

                        // Update the transaction and step of destination binder.
                        if (copiedObj != null) {
                            // fileName may be null here, unlike in addNewFileRequests, which falls
                            // back to an empty string.
                            val fileName = item.fileName

                            // Update the name of base object.
                            val copiedObjState = TransactionSession()
                            // The copy gets its own TransactionSession so the rename targets the
                            // copy; the step name below is saved through a separate session on the
                            // original remote object.
                            copiedObjState.setItemsListener(copiedObj, null)
                            updateBaseObjName(copiedObjState, fileName)

                            // Update the name of flow step.
                            val template = FlowStepTemplate(
                                board.objectId,
                                viewToken,
                                copiedObj)
                            val baseObjState = TransactionSession()
                            baseObjState.setItemsListener(remoteBaseObj, null)
                            updateStepName(baseObjState, fileName, template)
                        }
                    }
                }
            }
        }
        Log.d(TAG, "updateExistingFileRequests: end")
    }

    /**
     * Disconnects every interactor created by createTempBoard and empties the list, so a repeated
     * call has nothing left to disconnect.
     */
    private fun unloadInteractors() {
        Log.d(TAG, "unloadInteractors: ")
        interactors.forEach { it.disconnect() }
        interactors.clear()
    }

    private fun compareTemplates(lhs: UserBinder, rhs: UserBinder): Int {
        return when {
            lhs.workflowTemplateName == "[Signup] I'm not sure yet" -> {
                1
            }
            rhs.workflowTemplateName == "[Signup] I'm not sure yet" -> {
                -1
            }
            else -> {
                lhs.workflowTemplateName.compareTo(rhs.workflowTemplateName, true)
            }
        }
    }

    /**
     * The workflow to edit: the board's lastWorkflow when board is set, otherwise the binder's
     * workflow; either may be null.
     */
    override val workflow: Workflow?
        get() {
            val room = board
            return if (room != null) room.lastWorkflow else binder?.workflow
        }

    /**
     * Falls back to an empty string when the chosen source has no id.
     */
    override val binderId: String
        get() {
            val room = board
            return if (room != null) room.objectId ?: "" else binder?.boardId ?: ""
        }

    /**
     * Queries the templates of templateOrgId and publishes those whose name contains "[SignUp]",
     * sorted by compareTemplates. The parameter shadows the property of the same name, so the
     * property is not read here. A null query result is published as COMPLETED with null data.
     */
    fun filterTemplateListWithSignup(templateOrgId: String) {
        Log.d(TAG, "filterTemplateListWithSignup: ")
        templates.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            try {
                // Query templates, and filter the templates, which contain "[SignUp]".
                templates.value = Resource(
                    TaldaNixManager
                        .queryTemplateList(templateOrgId, false)
                        ?.filter {
                            // ignoreCase is true, so names written "[Signup]" also match,
                            // including the one compareTemplates moves last.
                            it.workflowTemplateName.contains(
                                "[SignUp]",
                                true
                            )
                        }
                        ?.sortedWith { lhs, rhs ->
                            compareTemplates(lhs, rhs)
                        }
                        ?.onEach { user ->
                            Log.d(TAG, "filterTemplateListWithSignup: " +
                                    "result={${user.workflowTemplateName}}")
                        }
                        ?.toList(),
                    Resource.Status.COMPLETED)
            } catch (e: PortalError) {
                e.printStackTrace()
                // Any other exception type is not caught and leaves templates in the REQUESTING
                // state.
                templates.value =
                    Resource(Resource.Status.FAILED, e.errorCode, e.message)
            }
        }
    }

    /**
     * Sets flowState to COMMITTING, then in viewModelScope either creates the workspace at once or
     * first edits the workflow. With the default forceToCreate of true, the edits are always
     * skipped.
     */
    fun launchWorkspace(forceToCreate: Boolean = true) {
        Log.d(TAG, "launchWorkspace: ")
        flowState.value = FlowState.COMMITTING
        viewModelScope.launch {
            launchCallback?.invoke()

            when {
                forceToCreate -> {
                    // Create a new binder directly, if [forceToCreate] is true.
                    Log.d(TAG, "launchWorkspace: begin to create flow workspace")
                    super.createFlowConversation()
                }
                workflow == null -> {
                    // No workflow to update, create the workspace directly.
                    Log.d(TAG, "launchWorkspace: begin to create flow workspace")
                    super.createFlowConversation()
                }
                else -> {
                    // The edits run strictly in this order, each finishing before the next starts,
                    // so both removal passes finish before any renames or additions. A PortalError
                    // escaping any of them stops the remaining passes, and createFlowConversation
                    // is not reached.
                    workflow?.let {
                        removeUncheckedSteps(it)
                        removeUnusedFileRequests(it)
                        updateExistingFileRequests(it)
                        addNewFileRequests(it)
                    }
                    Log.d(TAG, "launchWorkspace: begin to create flow workspace")
                    super.createFlowConversation()
                }
            }
        }
    }

    /**
     * Disconnects the temporary-board interactors before the parent clears its own state.
     */
    override fun onCleared() {
        unloadInteractors()
        super.onCleared()
    }
}
