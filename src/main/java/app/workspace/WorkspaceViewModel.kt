/*
 * Drives creating a new workspace and editing an existing one. createBlankWorkspace chains three
 * callback APIs, each wrapped in suspendCancellableCoroutine: it creates the project from
 * inputName and description, waits for its board to load, then adds roleNames to the board's last
 * workflow, and publishes the result in workspaceState. Editing needs bindBinder first; save then
 * sends the new name and description through the bound controller and reports through saveStatus.
 * Board controllers started during creation are collected and disconnected when the view model is
 * cleared.
 */
package app.workspace

import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.conversation.ConversationSettingsPresenter
import app.data.Resource
import app.meet.BinderControllerImpl
import app.meet.BinderWorkflowInteractor
import app.meet.BoardService
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.model.Room
import app.model.UserBinder
import app.model.Workflow
import app.meet.BinderService
import app.util.BinderUtil
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

class WorkspaceViewModel : ViewModel() {

    /**
     * This lateinit property must be set before createBlankWorkspace, which reads it for the log
     * and the create request.
     */
    lateinit var inputName: String
    var description: String? = null

    private var userBinder: UserBinder? = null
    private var binder: Room? = null
    /**
     * Holds the controllers started by loadBinder, which onCleared disconnects.
     */
    private val pendingTasks = ArrayList<RemoteApi>()

    private val repository: BoardService = BinderService.getInstance().getBoardService()

    val saveStatus = MutableLiveData<Resource<Boolean?>>()
    val workspaceState = MutableLiveData<Resource<UserBinder>>()
    private val roleSettings = ConversationSettingsPresenter()
    /**
     * Role names keyed by int. Only the values are sent to the workflow, in ascending key order.
     */
    val roleNames: SparseArray<String> = SparseArray()
    private var binderController: RemoteApi? = null

    /**
     * Each continuation may be resumed once. A second callback on the same listener is ignored.
     */
    class LoadBinderCallback(
        private val continuation: CancellableContinuation<Room>,
        private val userBinder: UserBinder
    ) : RemoteApi.EmptySyncListener() {

        /**
         * Any state change counts as loaded: it resumes with a new Room built from the project's
         * board id and ignores canControl.
         */
        override fun onStateChanged(canControl: Boolean) {
            val board = Room(userBinder.boardId)
            if (continuation.isActive) continuation.resume(board, null)
        }

        /**
         * Status errors and warning errors both end the wait with a WorkspaceException carrying
         * the code and message.
         */
        override fun onStatus(errorCode: Int, message: String?) {
            if (continuation.isActive) continuation.resumeWithException(WorkspaceException(errorCode, message))
        }

        override fun onWarningCode(errorCode: Int, message: String?) {
            if (continuation.isActive) continuation.resumeWithException(WorkspaceException(errorCode, message))
        }
    }

    class CreateWorkflowCallback(
        private val continuation: CancellableContinuation<UserBinder?>
    ) : ResultCallback<UserBinder?> {
        /**
         * A null result resumes normally, and createBlankWorkspace then publishes nothing further.
         */
        override fun onSuccess(userBinder: UserBinder?) {
            Log.d(TAG, "createWorkflow: success")
            continuation.resume(userBinder, null)
        }

        override fun onError3(errorCode: Int, message: String?) {
            Log.e(TAG, "createWorkflow: errorCode=$errorCode, message=$message")
            continuation.resumeWithException(WorkspaceException(errorCode, message))
        }
    }

    /**
     * Resumes normally on both outcomes, so a failed role request is only logged and workspace
     * creation still completes.
     */
    class AddRolesCallback(
        private val continuation: CancellableContinuation<Unit?>
    ) : ResultCallback<Void?> {
        override fun onSuccess(aVoid: Void?) {
            Log.d(TAG, "addRoles: success")
            continuation.resume(null, null)
        }

        override fun onError3(errorCode: Int, message: String?) {
            Log.e(TAG, "addRoles: errorCode=$errorCode, message=$message")
            continuation.resume(null, null)
        }
    }

    /**
     * The listener is registered before the fetch starts, so an early callback still reaches it.
     * The controller is kept so onCleared can disconnect it.
     */
    private suspend fun loadBinder(userBinder: UserBinder): Room = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "loadBinder: ")
        val controller = BinderControllerImpl()
        val loadBinderCallback = LoadBinderCallback(continuation, userBinder)
        controller.addListener(loadBinderCallback)
        controller.fetchItemDetails(userBinder, null)
        pendingTasks.add(controller)
    }

    /**
     * Prepares editing of an existing workspace. Until this has run, save reports REQUESTING and
     * nothing follows.
     */
    fun bindBinder(room: Room?) {
        binder = room
        val controller: RemoteApi  = BinderControllerImpl(room)
        binderController = controller
        controller.addListener(null)
    }


    fun createBlankWorkspace() {
        Log.d(TAG, "createBlankWorkspace: title=$inputName, description=$description")
        workspaceState.setValue(Resource(Resource.Status.REQUESTING))
        // The steps run strictly in order, each suspending until its callback fires. Only
        // WorkspaceException becomes FAILED, and a null created project leaves the state at
        // REQUESTING.
        viewModelScope.launch {
            try {
                val created: UserBinder? = createWorkflow()
                if (created != null) {
                    val board: Room = loadBinder(created)
                    addRoles(board.getLastWorkflow())
                    workspaceState.setValue(Resource(created, Resource.Status.COMPLETED))
                }
            } catch (e: WorkspaceException) {
                Log.e(TAG, "createBlankWorkspace: ",)
                workspaceState.setValue(Resource(Resource.Status.FAILED, e.code, e.message))
            }
        }
    }

    private suspend fun createWorkflow(): UserBinder? = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "createWorkflow: ")
        val createWorkflowCallback = CreateWorkflowCallback(continuation)
        repository.findBinder(inputName, description, createWorkflowCallback)
    }

    /**
     * For example, roleNames {2: Reviewer, 0: Owner} sends [Owner, Reviewer]. An empty array
     * resumes at once without calling the service.
     */
    private suspend fun addRoles(workflow: Workflow): Unit? = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "addRoles: ")
        val create = ArrayList<String>()
        val size = roleNames.size()
        for (i in 0 until size) {
            val key = roleNames.keyAt(i)
            val value = roleNames.valueAt(i)
            create.add(value)
        }
        val addRolesCallback = AddRolesCallback(continuation)
        if (create.isNotEmpty()) {
            val workflowService = BinderWorkflowInteractor()
            workflowService.init(workflow, null)
            workflowService.fetchUsers(create, addRolesCallback)
        } else continuation.resume(null, null)
    }

    fun getUserBinder(): UserBinder? {
        return userBinder
    }

    fun setUserBinder(value: UserBinder?) {
        userBinder = value
    }

    fun getBinder(): Room? {
        return binder
    }

    override fun onCleared() {
        super.onCleared()
        for (task in pendingTasks) {
            task.disconnect()
        }
    }

    fun getRoleSettings(): ConversationSettingsPresenter = roleSettings

    /**
     * Reports REQUESTING, then COMPLETED with true, or FAILED with the service's code and message.
     */
    fun save(newName: String, newDescription: String?) {
        Log.d(TAG, "save: newName=$newName, newDescription=$newDescription")
        saveStatus.setValue(Resource(Resource.Status.REQUESTING))
        binderController?.let {
            binderController?.login(newName, newDescription, object : ResultCallback<Void?> {
                override fun onSuccess(aVoid: Void?) {
                    saveStatus.setValue(Resource(true, Resource.Status.COMPLETED))
                }

                override fun onError3(errorCode: Int, message: String?) {
                    saveStatus.setValue(Resource(Resource.Status.FAILED, errorCode, message))
                }
            })
        }
    }

    fun canManageWorkspace(): Boolean {
        // Once role settings have loaded and a binder is bound, the personal-channel check
        // decides. Otherwise the personal-binder check on userBinder decides, and the result is
        // false if neither is set.
        return if (roleSettings.hasLoaded() && binder != null) BinderUtil.isPersonalChannel(binder!!) else if (userBinder != null) BinderUtil.isPersonalBinder(userBinder!!) else false
    }

    val binderTitle: String get() {
        return BinderUtil.getDisplayTitle(binder)
    }

    val binderDescription: String get() {
        return binder?.description ?: ""
    }


    companion object {
        const val TAG = "WorkspaceViewModel"
    }
}
