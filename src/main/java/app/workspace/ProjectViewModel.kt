/*
 * Keeps the project currently open on the project screen, along with a Room holding its board id
 * and the chat controller and ChatPresenter built for it. openPrimaryProject, reached directly or
 * through chooseProject, runs reInit and reports progress through primaryProjectState. Most other
 * public methods forward to the presenter or the controller and do nothing until a project has
 * been opened. A presenter is released when the board changes, when the same board is reopened,
 * and in onCleared.
 */
package app.workspace

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import config.AnnotationConfig
import app.chat.ChatBinderRef
import chat.MeetActionHandler
import app.config.FeatureFlags
import app.conversation.ChatPresenter
import app.conversation.ChatView
import app.core.AppContext
import app.data.Resource
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.BinderMember
import app.model.Room
import app.model.UserBinder
import app.model.WorkflowRole
import app.user.ControllerRegistry
import app.meet.BinderService
import app.util.BinderUtil
import com.belrazo.binder.ui.conversation.BinderFragment
import com.belrazo.mepsdk.timeline.ChatWrapper
import com.belrazo.mepsdk.timeline.SdkArchivedChatRepository

class ProjectViewModel : ViewModel() {

    companion object {
        private const val TAG = "ProjectViewModel"
    }

    /**
     * Publishes the outcome of openPrimaryProject: REQUESTING first, then COMPLETED with the
     * project, or FAILED with code 404 when the project is null.
     */
    private val primaryProjectState: MutableLiveData<Resource<UserBinder?>> = MutableLiveData()

    /**
     * Rebuilt as a fresh Room carrying only the board id on every reInit, and null until a project
     * is opened.
     */
    private var board: Room? = null
    private var project: UserBinder? = null
    private var chatController: MeetActionHandler? = null
    private var timelinePresenter: ChatPresenter? = null
    private var isProjectChanged: Boolean = false
    /**
     * Stays -1 until setTabId stores a value. The view model only stores it and never reads it
     * itself.
     */
    private var tabId = -1
    private val isFeatureEnabled = AppContext.getInstance().getAccount().getSettings().isFeatureEnabled()

    /**
     * Only the roles whose isActive() is true, taken from the board's last workflow. The list is
     * empty when there is no board, workflow or role list.
     */
    val filteredItems: List<WorkflowRole>
        get() = (this.board?.getLastWorkflow())?.getRoles()?.filter { obj: WorkflowRole -> obj.isActive() } ?: emptyList()

    val boardDescription: String
        get() = if (board != null) board!!.description else ""

    val boardItems: List<BinderMember>
        get() = board?.getAllUsers() ?: emptyList()


    fun hasTimelineProjects(): Boolean {
        val corps = SdkArchivedChatRepository.getChats().toList()
        return corps.isNotEmpty()
    }

    val displayTitle2: String
        get() = if (board != null) BinderUtil.getDisplayTitle(board) else ""

    /**
     * Counts the presenter's members (drafts included) whose type equals 10, so types [10, 3, 10]
     * give 2. Returns 0 when there is no presenter or it returns null.
     */
    fun countMeetingItems(): Int {
        val filteredItems: List<BinderMember>? =
            if (timelinePresenter != null) timelinePresenter!!.getUsersWithDraft() else return 0
        if (filteredItems == null) return 0
        return filteredItems.count { binderMember: BinderMember -> binderMember.getType() == 10 }
    }

    /**
     * Checks the gates in order and stops at the first that fails: the meeting feature flag, the
     * current org's meeting permission, conversation restriction on the board, and the presence of
     * a presenter. Only after all of them does it return true, and only if any member has type 10.
     */
    fun hasMeetingItems(): Boolean {
        if (!FeatureFlags.isMeetingEnabled()) return false
        if (!SessionManager.getInstance().getCurrentOrg().isMeetingAllowed()) {
            return false
        }

        if (BinderUtil.isConversationRestricted(board)) return false
        if (timelinePresenter == null) return false

        val filteredItems: List<BinderMember>? = timelinePresenter!!.getUsersWithDraft()
        if (filteredItems == null) return false
        return filteredItems.any { binderMember: BinderMember -> binderMember.getType() == 10 }
    }

    override fun onCleared() {
        clearChatModel()
        super.onCleared()
    }

    /**
     * The board id comparison runs before project is overwritten, so clearChatModel still removes
     * the old project's search controller. A null userBinder leaves an empty Room and keeps the
     * existing controller and presenter references.
     */
    private fun reInit(userBinder: UserBinder?) {
        // True for the first project with a board id (null compared with its id) and whenever the
        // board ids differ. Reopening the same board gives false.
        isProjectChanged = (project?.boardId != userBinder?.boardId)
        Log.d(TAG, "reInit: isProjectChanged=$isProjectChanged")
        if (isProjectChanged) {
            clearChatModel()
        }
        project = userBinder
        board = Room()
        userBinder?.let {
            board?.setBoardId(it.boardId)
            // Reuses a controller registered for this board id under ChatController, and otherwise
            // falls back to a new one wrapping the project.
            chatController = ControllerRegistry.getInstance().get(it.boardId, "ChatController") as? MeetActionHandler
                ?: MeetActionHandler(ChatBinderRef(it))
            // Must come after project and chatController are assigned, because configureChat reads
            // both.
            configureChat()
            // When the board changed, clearChatModel has already released the old presenter. So
            // the presenter is released here only for the same board, before it is replaced.
            if (!isProjectChanged) {
                timelinePresenter?.cleanup()
                timelinePresenter?.release()
            }
            timelinePresenter = ChatPresenter()
            timelinePresenter?.initBinder(it)
        }
    }

    /**
     * Turns on editing, sharing and full (non-preview) annotation, with export following the
     * annotation setting, which must not be null. Local projects pass an empty board id when
     * looking up chat options.
     */
    private fun configureChat() {
        val config = AnnotationConfig()
        config.setEditEnabled(true)
        config.setShareEnabled(true)
        config.setExportEnabled(FeatureFlags.getAnnotationSetting().get()!!)
        config.setPreviewOnly(false)
        chatController?.let {
            val boardId = if (project?.isLocal == true) "" else project?.boardId
            it.setChatOptions(FeatureFlags.getChatOptions(boardId))
            it.setAnnotationConfig(config)
        }
    }

    /**
     * Uses the current project's board id, so it must run before project is replaced.
     */
    private fun clearChatModel() {
        Log.d(TAG, "clearChatModel: ")
        ControllerRegistry.getInstance().remove(project?.boardId, "ChatSearchController")
        timelinePresenter?.cleanup()
        timelinePresenter?.release()
    }

    fun createChatFragment(): BinderFragment? {
        Log.d(TAG, "createChatFragment: ")
        return chatController?.createFragment() as? BinderFragment
    }

    fun replaceChatFragment(newInstance: Fragment) {
        Log.d(TAG, "replaceChatFragment: ")
        chatController?.replaceFragment(newInstance)
    }

    fun switchTab(toTabId: Int) {
        Log.d(TAG, "switchTab: toTabId=$toTabId")
        chatController?.switchTab(toTabId)
    }


    /**
     * Takes the first archived chat whose user binder is primary, and every entry must be
     * non-null. When none is primary, nothing is published to primaryProjectState.
     */
    fun chooseProject() {
        Log.d(TAG, "chooseProject: ")
        val board = SdkArchivedChatRepository.getChats().toList().firstOrNull { feedChatWrapper: ChatWrapper? -> feedChatWrapper!!.getUserBinder().isPrimary() }
        if (board != null) {
            openPrimaryProject(board.getUserBinder())
        }

    }

    fun setTabId(value: Int) {
        tabId = value
    }


    fun getTabId(): Int {
        return tabId
    }

    fun attachView(view: ChatView) {
        timelinePresenter?.attachView(view)
    }

    fun detachView() = timelinePresenter?.detachView()


    fun updateSRBinderStatus() {
        Log.d(TAG, "updateSRBinderStatus: ")
        timelinePresenter?.updateSRBinderStatus(project)
    }

    fun startAudioCall(video: Boolean) {
        Log.d(TAG, "startAudioCall: video=$video")
        timelinePresenter?.startCall(video)
    }

    /**
     * Archives the project only when its status equals 10. The callback discards both success and
     * error.
     */
    fun observeProject() {
        if (project != null && project!!.status == 10) {
            BinderService.getInstance().getBoardService().archiveBinder(project, VoidCallback())
        }
    }

    fun navigateToCallNow() {
        Log.d(TAG, "navigateToCallNow: ")
        timelinePresenter?.navigateToCallNow()
    }

    fun preScheduleMeet() {
        Log.d(TAG, "preScheduleMeet: ")
        timelinePresenter?.preScheduleMeet()
    }

    fun getPrimaryProjectState(): MutableLiveData<Resource<UserBinder?>> {
        return primaryProjectState
    }

    /**
     * REQUESTING is always set first, so observers see it even when the project is null and FAILED
     * follows at once.
     */
    fun openPrimaryProject(project: UserBinder?) {
        Log.d(TAG, "openPrimaryProject: ")
        primaryProjectState.setValue(Resource(Resource.Status.REQUESTING))
        project?.let {
            reInit(it)
            primaryProjectState.setValue(Resource(it, Resource.Status.COMPLETED))
        }
        if (project == null) {
            primaryProjectState.setValue(Resource(Resource.Status.FAILED, 404, "project not found"))
        }
    }


    fun openChatFeed(mFeedId: String) {
        chatController?.openFeed(mFeedId)
    }

    fun getBoard(): Room? {
        return board
    }

    fun getProject(): UserBinder? {
        return project
    }

    fun getProjectType(): Int {
        return project?.feedUnreadCount ?: 0
    }


    class VoidCallback : ResultCallback<Void?> {
        override fun onSuccess(aVoid: Void?) {}
        override fun onError3(errorCode: Int, message: String) {
        }
    }

    fun isProjectChanged(): Boolean {
        return isProjectChanged
    }

    // The project screens (AbsProjectActivity and its subclasses) call these by other names.
    fun hasProjects(): Boolean = hasTimelineProjects()
    fun pickNewProject() = chooseProject()
    fun selectProject(project: UserBinder?) = openPrimaryProject(project)
    fun getCurrentProject(): UserBinder? = project
    fun getCurrentChat(): Room? = board
}
