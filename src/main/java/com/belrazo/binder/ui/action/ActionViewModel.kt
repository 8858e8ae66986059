/*
 * Drafts an action (a file request, approval, task and the like) inside a temporary conversation,
 * then commits it into the target conversation `binder`, either alone or as a new workflow step.
 * Picked files, images, videos, links and binder pages are checked and listed in `attachedFiles`,
 * then uploaded through `uploader`. Each upload ends in `uploadedFiles` or `failedFiles`, keyed by
 * the FileInfo uuid, and every change is published through LiveData. `createTempConversation` has
 * to run before uploads or a commit can work: it fills `tempBinder.objectId`, binds the uploader
 * and file manager, completes `binderReady` and then calls `createSourceItem`. `commit` hands off
 * to the subclass commit hooks, and suspend helpers wrap the callback APIs used for workflows,
 * view tokens, invites and flow steps.
 */
package com.belrazo.binder.ui.action

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import board.LocalBoardManager
import event.ActionEvent
import event.BusEvent
import livechat.ClientDelegate
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FileUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import app.config.FeatureFlags
import app.flow2.ActionData
import app.flow2.FileInfo
import display.DisplayNames
import app.model.Attachment
import app.model.Binder2
import app.model.BinderFile
import model.BinderFolder
import app.model.BinderMember
import app.model.BinderReference
import app.model.Document2
import app.model.Item
import app.model.MilestoneSteps
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.model.User
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowRole
import app.model.WorkflowStep
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.meet.BinderFileManager
import app.meet.BinderInteractor
import app.meet.BinderInteractorImpl
import app.meet.BinderWorkflowInteractor
import app.meet.ChatService
import app.meet.ContentService
import app.meet.TransactionListInteractor
import app.meet.TransactionOperations
import app.meet.UserBinderInteractorImpl
import app.content.ContentListener
import app.meet.NewWorkflowStepData
import app.meet.RemoteApi
import app.meet.ResultCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import app.media.MediaPicker.ImageInfo
import app.media.MediaPicker.VideoInfo
import parcel.ParcelUtils
import app.filelist.FileItem
import app.action.Assignee
import app.meet.BinderService
import app.meet.WhiteboardRequest
import app.action.ActionObjectSubscriber
import app.dateformat.DateFormatter
import app.access.AccessLevel
import util.TokenUtil
import files.FileNameUtil
import app.util.UserCapUtil
import validation.FileValidator
import validation.ValidationCallback
import java.io.File
import java.util.Collections
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * Generic over the item kind T that the editor builds, which `sourceItem`, `targetItem` and
 * `activeItem` share. Subclasses supply `createSourceItem` and the three commit hooks. The class
 * registers itself on the default EventBus when it is constructed.
 */
abstract class ActionViewModel<T : Item> :
    ViewModel(), FileValidator, ChatService.EventListener, ChatService.StateListener, ContentListener {
    var binderViewToken: String? = null
    var commitBinderId: String? = null
    var targetBinderId: String? = null
    /**
     * The conversation the action is committed into. `commit` does nothing while its objectId is
     * empty. `findAssignee`, the invite helpers and `addFlowStep` read its members and workflow.
     */
    var binder: Room? = null
    var sourceItem: T? = null
    var targetItem: T? = null
    /**
     * The action being edited. When it is non-null, `commit` routes to `commitNewWorkflow`, and
     * `hasActiveItem`, `isCommitPending` and `canCommitDirectly` are based on it.
     */
    var activeItem: T? = null
    var currentStep: WorkflowStep? = null
    /**
     * The step the new action is added next to. When it is non-null (and there is no activeItem),
     * `commit` routes to `commitPendingStep`, and `addFlowStep` derives the new step's order from
     * it. `addFlowStep` does nothing useful while it is null.
     */
    var pendingStep: WorkflowStep? = null
    /**
     * `addFlowStep` gives special handling only to 200 (after the nearest earlier milestone) and
     * 300 (after the next milestone). Any other value, including this default of 100, takes the
     * branch that places the step relative to the pending or cached step.
     */
    var newStepPosition = 100

    /**
     * Null means no commit choice has been made, so `isCommitPending` stays false.
     * `getFlowStepChanges` writes true only when this is exactly true. The JVM getter is renamed
     * because `getCommitFlag()` below already returns `commitStateEvents`, and the two would
     * otherwise clash.
     */
    @get:JvmName("commitChoice") var commitFlag: Boolean? = null
    private var uploader: ContentService? = null
    private var fileManager: ChatService? = null
    /**
     * Counts outstanding uploads for the large-file alert. `uploadMultiFiles` sets it to the batch
     * size, and each upload success or failure callback decrements it, dismissing the alert once
     * it reaches zero or below. For example, with 3 files the third callback brings it to 0 and
     * the alert closes. A single upload started without `uploadMultiFiles` takes it from 0 to -1,
     * so the alert is dismissed on that first callback.
     */
    private var pendingUploadCount = 0
    var binderName: String? = null

    var workflow: Workflow? = null

    protected var secondaryController: RemoteApi? = null
    protected var primaryController: RemoteApi? = null

    /**
     * Together with `cachedStep`, this restores a step position in the default branch of
     * `addFlowStep`. When both the pending step and `cachedStep` are pending, this index picks the
     * order of the step it points to in the sorted step list.
     */
    var cachedStepIndex: Int? = 0
    var cachedWorkflow: Workflow? = null
    var cachedStep: WorkflowStep? = null

    /**
     * The order used as the baseline in `addFlowStep` when the pending step itself is still
     * pending, instead of the pending step's own order number.
     */
    var orderNumber = 0f
    var disposable: ActionObjectSubscriber? = null
    /**
     * `onCleared` deletes the temporary conversation only while this is true. Subclasses clear it
     * to keep the draft conversation after the view model goes away.
     */
    protected var deleteTempBinderAtLast = true
    var autoCommit = true
    /**
     * The one ActionData instance behind `actionData`, `state`, `stepLimits`, `getStepsData` and
     * the other aliases below. Its actionType drives `isStandardAction`, `isCompactAction` and the
     * step type chosen in `addFlowStep`.
     */
    val flowConfig: ActionData = ActionData()
    /**
     * The JVM getter is renamed so it does not clash with the explicit `getAssignees()` function
     * further down.
     */
    @get:JvmName("assigneesOf") val assignees: MutableList<Assignee> = ArrayList()
    /**
     * The draft conversation. Its objectId stays empty until `createTempConversation` has loaded
     * it, and both `commit` and `awaitBinderReady` check that id.
     */
    val tempBinder: Room = Room()
    val alertEvents = MutableLiveData<AlertType?>()
    val fileErrorEvents = MutableLiveData<CodedException?>()
    val commitStateEvents = MutableLiveData<CommitStatus?>()
    /**
     * Renamed on the JVM because `getErrorEvents()` is declared explicitly below.
     */
    @get:JvmName("errorEventsOf") val errorEvents = MutableLiveData<ActionCommitError?>()
    val fileUpdatedEvents = MutableLiveData<FileInfo?>()
    val fileAddedEvents = MutableLiveData<FileInfo?>()
    val fileRemovedEvents = MutableLiveData<FileInfo?>()
    val limitEvents = MutableLiveData<FileLimitReachedError?>()
    val pendingEvents = MutableLiveData<LoadState?>()
    val expiryEvents = MutableLiveData<Long?>()
    /**
     * The ordered list the screen shows. An entry found in neither `uploadedFiles` nor
     * `failedFiles` is still being processed. `recordUploadResult` re-sorts this list so that
     * failed entries come first.
     */
    val attachedFiles: MutableList<FileInfo> = ArrayList()
    /**
     * Maps a FileInfo uuid to the server file it became. Being a LinkedHashMap, iteration follows
     * insertion order, which `onBinderFilesUpdated` walks.
     */
    val uploadedFiles: MutableMap<String, BinderFile> = LinkedHashMap()
    val failedFiles: MutableMap<String, CodedException> = LinkedHashMap()

    // failed files first, then by timestamp
    private val fileComparator: Comparator<FileInfo> =
        Comparator { f1: FileInfo, f2: FileInfo -> this.compareFiles(f1, f2) }

    /**
     * Registering here lets `onSubscribeEvent` receive BusEvents from the moment of construction.
     * The matching unregister happens only in `onCleared`.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /** The user's own services, bound once the temporary binder has synced. */
    var userService: UserBinderInteractorImpl? = null
        private set

    /** The last failure of a commit (errorCode 0 while there was none). */
    var lastError: CodedException = CodedException(0, null)
        /**
         * Only `reportCommitFailure` replaces this value. `markFlowUpdateFailed` posts a failure
         * without touching it.
         */
        private set

    /** Uploads go through the user's content service from now on. */
    fun bindUserService(service: UserBinderInteractorImpl?) {
        // The shared content service is taken only when no uploader is bound yet, so an uploader
        // bound earlier is kept. `createTempConversation` later assigns its own uploader
        // regardless of this.
        userService = service
        if (uploader == null) {
            uploader = BinderService.getInstance().contentService
        }
    }

    val contentService: ContentService?
        get() = uploader

    val chatService: ChatService?
        get() = fileManager

    /** The files of the temporary binder are listed, deleted and named through this manager. */
    fun setFileManager(manager: BinderFileManager) {
        // The previous manager is cleaned up before the new one takes its place, so two managers
        // are never held at once.
        fileManager?.cleanup()
        fileManager = manager
    }

    /**
     * These ChatService callbacks only forward to the attachment hooks, which are empty in this
     * class, so nothing happens unless a subclass overrides those hooks.
     */
    override fun onJoined(attachments: List<Attachment>?) {
        onAttachmentsCreated(attachments)
    }

    override fun onLeft(attachments: List<Attachment>?) {
        onAttachmentsDeleted(attachments)
    }

    override fun onUpdated(attachments: List<Attachment>?) {
        onAttachmentsUpdated(attachments)
    }

    /**
     * Used only when the mock-binder commit succeeds. The `prepareCommit` hook runs first, then
     * observers see COMMITTED, and finally BusEvent 228 is posted for other screens.
     */
    private fun markCommitted() {
        prepareCommit()

        commitStateEvents.setValue(CommitStatus.COMMITTED)
        EventBus.getDefault().post(BusEvent(228))
    }

    /**
     * `lastError` is stored before the LiveData values are set, so an observer reacting to FAILED
     * already reads the new error. `setValue` requires the main thread, unlike the `postValue`
     * calls in `markFlowUpdateFailed`.
     */
    private fun reportCommitFailure(errorCode: Int, message: String?) {
        lastError = CodedException(errorCode, message)
        commitStateEvents.setValue(CommitStatus.FAILED)
        errorEvents.setValue(ActionCommitError(errorCode, message))
    }

    /**
     * False only for action types 75 and 78. Every other type counts as standard.
     */
    open val isStandardAction: Boolean
        get() = flowConfig.actionType != 75 && flowConfig.actionType != 78

    /**
     * True for action types 10, 20, 79 and 75 and false for all others. Type 75 is therefore both
     * compact and non-standard.
     */
    protected val isCompactAction: Boolean
        get() = when (flowConfig.actionType) {
            10, 20, 79, 75 -> true

            else -> false
        }

    /**
     * Size is checked before type, so a file failing both checks reports only
     * CONTENT_LENGTH_NOT_ALLOWED. On failure the listener hears false before the alert is set. A
     * null listener still gets the alert.
     */
    override fun validate(status: AccessLevel?, listener: ValidationCallback?) {
        // 检查content size
        if (!AndroidUtils.isContentSizeAccepted(status)) {
            listener?.onResult(false)
            this.alertEvents.setValue(AlertType.CONTENT_LENGTH_NOT_ALLOWED)
            return
        }

        // 检查content type
        if (!AndroidUtils.isContentTypeAccepted(status)) {
            listener?.onResult(false)
            this.alertEvents.setValue(AlertType.CONTENT_TYPE_NOT_ALLOWED)
            return
        }

        listener?.onResult(true)
    }

    /**
     * Example: if the current step has commitFlag false and the user picked true, this is true. If
     * the user made no choice (null), it is false whatever the step holds. It also needs an active
     * item and a current step.
     */
    protected val isCommitPending: Boolean
        get() = this.hasActiveItem() && this.currentStep != null &&
            this.commitFlag != null && this.currentStep!!.commitFlag != this.commitFlag

    /**
     * Returns true only inside a workflow conversation, and there only when nothing is being
     * edited or the current step sits at position 0. Outside a workflow conversation, or with no
     * binder, the answer is false.
     */
    open fun canCommitDirectly(): Boolean {
        if (binder != null && binder!!.isWorkflowBinder) {
            if (!this.hasActiveItem()) {
                return true
            }
            if (this.currentStep != null && this.currentStep!!.position == 0) {
                return true
            }
        }
        return false
    }

    /**
     * True while the edited item carries unsaved changes or a step is waiting to be added.
     */
    open val isSubmissionInProgress: Boolean
        get() = (this.activeItem != null && this.activeItem!!.isModified) || this.pendingStep != null

    /**
     * Members are searched before invitees, and the first entry with a matching userId wins. Both
     * lists are dereferenced with `!!`, so `binder`, its member list and its invitee list must all
     * be non-null, or a NullPointerException is thrown.
     */
    fun findAssignee(userId: String): BinderMember? {
        for (member in binder?.binderMembers!!) {
            if (member.userId == userId) {
                return member
            }
        }

        for (member2 in binder?.invitees!!) {
            if (member2.userId == userId) {
                return member2
            }
        }

        return null
    }

    /**
     * Selectable when the user is flagged as owner, or when their entry in this conversation is an
     * owner or editor. A user who is not found is selectable only through the first check.
     */
    fun isAssigneeSelectable(assignee: User): Boolean {
        val member = this.findAssignee(assignee.userId)
        return assignee.isOwner || (member != null && member.isOwner) || (member != null && member.isEditor)
    }

    /**
     * The file limit is checked before each file, and the error carries how many of the batch were
     * not started. Example: with 48 files attached and 5 paths, two are uploaded, the third check
     * sees 50 and reports FileLimitReachedError(3). `count` also advances for files that
     * `uploadFile` drops as invalid, even though those never reach the list.
     */
    fun uploadMultiFiles(paths: List<FileInfo>) {
        Log.d(TAG, "uploadMultiFiles: infoList=" + paths)

        this.pendingUploadCount = paths.size
        Log.d(TAG, "uploadMultiFiles: uploadFilesCount=" + this.pendingUploadCount)

        var count = 0
        for (fileInfo in paths) {
            if (this.isFileLimitReached()) {
                this.limitEvents.setValue(FileLimitReachedError(paths.size - count))
                break
            }
            this.uploadFile(fileInfo, null)
            count++
        }
    }

    /**
     * A single image goes straight to `createImageFile` without a limit check. Two or more go
     * through `createImageFiles`, which stops at the limit.
     */
    fun uploadImageList(paths: List<ImageInfo>) {
        Log.d(TAG, "uploadImageList: ")

        if (paths.size == 1) {
            this.createImageFile(paths[0])
        } else {
            this.createImageFiles(paths)
        }
    }

    /**
     * Same limit logic as `uploadMultiFiles`: the reported number is the list size minus the
     * images already started. This path does not set `pendingUploadCount`.
     */
    private fun createImageFiles(paths: List<ImageInfo>?) {
        Log.d(TAG, "createImageFiles()")
        if (paths == null) {
            Log.w(TAG, "createImageFiles: empty image list!")
            return
        }

        var count = 0
        for (info in paths) {
            if (this.isFileLimitReached()) {
                val error = FileLimitReachedError(paths.size - count)
                this.limitEvents.setValue(error)
                break
            }
            this.createImageFile(info)
            count++
        }
    }

    /**
     * Hook run after every successful upload, URL upload, or file attached from the conversation.
     * It is empty here.
     */
    open fun onFileAttached(file: BinderFile) {
    }

    /**
     * Invalid files are rejected before being listed, with code 404 sent to the listener. Valid
     * files are listed and announced before the type and size checks, so a rejected file still
     * shows up as a failed entry, with code 2050 for type or 160 for size. Only then is a name
     * looked up and the upload started.
     */
    private fun uploadFile(info: FileInfo, listener: ResultCallback<BinderFile>?) {
        Log.d(TAG, "uploadFile(), file={}", info)
        // 检查有效性
        if (!FileUtils.isValidFile(info)) {
            Log.w(TAG, "uploadFile: invalid path")
            if (listener != null) {
                listener.onError(404, "invalid file")
            }
            return
        }

        this.attachedFiles.add(info)
        this.fileAddedEvents.setValue(info)

        // 检查文件内容
        if (!UserCapUtil.isFileTypeAllowed(info.mimeType)) {
            val error = FileValidationError(2050, "")
            this.recordUploadResult(info, error)
            return
        }

        // 检查文件大小
        if (UserCapUtil.exceedsFileSizeLimit(info)) {
            Log.w(TAG, "uploadFile: exceed file size limit!")
            val error: CodedException = FileValidationError(160, "")
            this.recordUploadResult(info, error)
            return
        }

        val fileName = info.name

        this.findNextFileName(fileName, object : ResultCallback<String?> {
            override fun onSuccess(nextName: String?) {
                // An empty name comes back when `fileManager` is missing. The upload is then
                // skipped, and no result is recorded for the entry.
                if (TextUtils.isEmpty(nextName)) {
                    return
                }
                if (uploader != null) {
                    // A content URI takes precedence over a path. Both branches report through the
                    // same success and failure handling.
                    if (info.uri != null) {
                        uploader!!.uploadUri(
                            null,
                            null,
                            info.uri,
                            nextName,
                            false,
                            null, object : UploadMxFileCallback(info, listener) {
                            }
                        )
                    } else if (!TextUtils.isEmpty(info.path)) {
                        uploader!!.uploadPath(
                            null,
                            null,
                            info.path,
                            nextName,
                            false,
                            null, object : UploadResourceFileCallback(info, listener) {
                            }
                        )
                    } else {
                        // With neither a URI nor a path, only a log line is written, and the
                        // listed entry gets no result.
                        Log.w(TAG, "uploadFile: invalid uri or path")
                    }
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "findNextFileName() onError, errorCode={}, message={}",
                    errorCode,
                    message
                )
                // A failed name lookup is treated as a failed upload: the count is decremented,
                // the failure is recorded and the listener is told.
                handleUploadFailure(info, CodedException(errorCode, message), listener)
            }
        })
    }

    /**
     * Unlike `uploadFile`, there is no validity check here, and an oversized image is reported as
     * FileTooLargeError(160) rather than FileValidationError.
     */
    private fun createImageFile(image: ImageInfo) {
        Log.d(TAG, "createImageFile(), path=" + image.path)
        val fileInfo = FileInfo.fromPath(image.path)
        this.attachedFiles.add(fileInfo)
        this.fileAddedEvents.setValue(fileInfo)
        // 检查文件内容
        if (!UserCapUtil.isFileTypeAllowed(image.mimeType)) {
            val error = FileValidationError(2050, "")
            this.recordUploadResult(fileInfo, error)
            return
        }

        // 检查文件大小
        if (UserCapUtil.exceedsFileSizeLimit(fileInfo)) {
            Log.w(TAG, "createImageFile: exceed file size limit!")
            val error: CodedException = FileTooLargeError(160, "")
            this.recordUploadResult(fileInfo, error)
            return
        }
        // The display name is derived from the image path rather than taken from the ImageInfo.
        val fileName = DisplayNames.getFileName(image.path, null)
        this.findNextFileName(fileName, object : ResultCallback<String?> {
            override fun onSuccess(nextName: String?) {
                if (TextUtils.isEmpty(nextName)) {
                    return
                }
                // The field is copied into a local at callback time, because `onCleared` may
                // already have set it to null by the time the name lookup answers.
                val uploader = uploader
                if (uploader != null) {
                    // upload from the original path when it can be read
                    if (!TextUtils.isEmpty(image.originalPath) && AndroidUtils.isReadable(image.originalPath)) {
                        image.useOriginalPath = true
                    }
                    // Width, height and orientation travel with the upload. The original path is
                    // passed only when `useOriginalPath` is set, either by the caller or by the
                    // readability check above.
                    uploader.uploadImage(
                        null,
                        null,
                        image.path,
                        nextName,
                        image.width,
                        image.height,
                        image.orientation,
                        (if (image.useOriginalPath) image.originalPath else null),
                        false,
                        null, CreateImageFileCallback(fileInfo))
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "findNextFileName: errorCode=" + errorCode + ", message=" + message
                )
                handleUploadFailure(fileInfo, CodedException(errorCode, message), null)
            }
        })
    }

    /**
     * The FileInfo is built from the URI (which needs the app context) when there is one,
     * otherwise from the path. With neither, the video is dropped without any event.
     */
    fun uploadVideo(video: VideoInfo) {
        Log.d(TAG, "uploadVideo: ")

        // 构建文件信息
        val videoInfo: FileInfo?
        if (video.uri != null) {
            videoInfo = FileInfo.fromUri(
                FeatureFlags.getContext(),
                video.uri
            )
        } else if (!TextUtils.isEmpty(video.path)) {
            videoInfo = FileInfo.fromPath(video.path)
        } else {
            videoInfo = null
        }

        if (videoInfo == null) {
            Log.w(TAG, "uploadVideo: invalid file info")
            return
        }

        this.attachedFiles.add(videoInfo)
        this.fileAddedEvents.setValue(videoInfo)

        // 检查视频内容
        if (!UserCapUtil.isFileTypeAllowed(video.mimeType)) {
            val error = FileValidationError(2050, "")
            this.recordUploadResult(videoInfo, error)
            return
        }

        // 检查文件大小
        if (UserCapUtil.exceedsFileSizeLimit(videoInfo)) {
            Log.w(TAG, "uploadVideo: exceed max file size!")
            // The size failure is reported as UploadError here, not as a validation error as in
            // `uploadFile`.
            val error: CodedException = UploadError(160, "")
            this.recordUploadResult(videoInfo, error)
            return
        }

        val videoName = video.name

        this.findNextFileName(videoName, object : ResultCallback<String?> {
            override fun onSuccess(nextName: String?) {
                if (TextUtils.isEmpty(nextName)) {
                    return
                }
                if (uploader == null) {
                    return
                }

                // One callback object serves whichever source is used. It dismisses the large-file
                // alert after either outcome.
                val callback = UploadVideoCallback(videoInfo)

                if (video.uri != null) {
                    uploader!!.uploadUri(
                        null,
                        null,
                        video.uri,
                        nextName,
                        false,
                        null,
                        callback
                    )
                } else if (!TextUtils.isEmpty(video.path)) {
                    uploader!!.uploadPath(
                        null,
                        null,
                        video.path,
                        nextName,
                        false,
                        null,
                        callback
                    )
                }
            }

            // On a failed name lookup, this path only closes the alert and emits the error. It
            // neither adds the video to `failedFiles` nor changes `pendingUploadCount`.
            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "createVideoFile(), errorCode=" + errorCode + ", message=" + message
                )

                // 关闭上传消息
                alertEvents.setValue(AlertType.DISMISS_LARGE_FILE_ALERT)

                fileErrorEvents.setValue(UploadError(errorCode, message))
            }
        })
    }

    /**
     * Nothing is listed when no uploader is bound. On success the server file is stored under the
     * new FileInfo's uuid, and a null result throws at `file!!`. On failure only `fileErrorEvents`
     * fires, so the entry is not moved into `failedFiles`.
     */
    fun createUrlFile(url: String) {
        Log.d(TAG, "createUrlFile: url=" + url)

        val uploader = this.uploader
        if (uploader != null) {
            val fileInfo = FileInfo.fromUrl(url)
            this.attachedFiles.add(fileInfo)
            this.fileAddedEvents.setValue(fileInfo)

            uploader.uploadUrl(null, null, url, null, false, null, object : ResultCallback<BinderFile?> {
                override fun onSuccess(file: BinderFile?) {
                    uploadedFiles.put(fileInfo.uuid, file!!)
                    fileUpdatedEvents.setValue(fileInfo)
                    onFileAttached(file)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        TAG,
                        "createUrlFile errorCode = " + errorCode + ", message = " + message
                    )
                    fileErrorEvents.setValue(UrlUploadError(errorCode, message))
                }
            })
        }
    }

    fun uploadScanDoc(file: File) {
        Log.d(TAG, "uploadScanDoc: file=" + file)
        val fileInfo = FileInfo.fromPath(file.path)
        // The no-op listener means an invalid scan file fails silently. Upload results still reach
        // the upload bookkeeping through `uploadFile`.
        this.uploadFile(fileInfo, object : ResultCallback<BinderFile> {
            override fun onSuccess(result: BinderFile?) {
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * Hook passed to `NewWorkflowStepData` by `addFlowStep`. It is empty by default.
     */
    open val submissionTag: String
        get() = ""

    /**
     * Extra JSON for the new flow step, read by `addFlowStep`. Subclasses return their own, and
     * none is sent by default.
     */
    open fun buildExtraJson(): JSONObject? {
        return null
    }

    /**
     * `expiryDate` is an offset in milliseconds from now. The result is `DateFormatter.endOfDay`
     * of the current time plus that offset.
     */
    protected fun calculateExpiryTime(expiryDate: Long): Long {
        return DateFormatter.endOfDay(System.currentTimeMillis() + expiryDate)
    }

    /**
     * The file is already on the server, so it goes straight into `uploadedFiles` and counts as
     * done. A resource of type 60 with a URL is marked as a web link, with the FileInfo URI set to
     * that URL.
     */
    fun addAttachmentFrom(file: BinderFile) {
        Log.d(TAG, "addAttachmentFrom: f=" + file)

        val fi = FileInfo.create()
        fi.name = file.fileName

        val attachment = file.originalResource
        if (attachment != null && attachment.type == 60 &&
            !TextUtils.isEmpty(attachment.url)
        ) {
            fi.uri = Uri.parse(attachment.url)
            fi.setWebLink(true)
        }

        this.attachedFiles.add(fi)
        this.uploadedFiles.put(fi.uuid, file)
        this.fileAddedEvents.setValue(fi)

        this.onFileAttached(file)
    }

    override fun onAttachmentsCreated(list: List<Attachment>?) {
    }

    override fun onAttachmentsUpdated(list: List<Attachment>?) {
    }

    override fun onAttachmentsDeleted(list: List<Attachment>?) {
    }

    /**
     * For each changed file, the uploaded entry with the same id is found and its FileInfo is
     * re-emitted. The method returns after the first match, so one call emits at most one update.
     * Entries whose FileInfo is no longer listed are skipped.
     */
    override fun onBinderFilesUpdated(list: List<BinderFile>?) {
        if (list != null) {
            for (file in list) {
                for ((key, value) in this.uploadedFiles) {
                    if (TextUtils.equals(file.id, value.id)) {
                        val info = this.attachedFiles.firstOrNull { TextUtils.equals(it.uuid, key) }
                            ?: continue
                        Log.d(TAG, "onBinderFilesUpdated: file=" + file)
                        this.fileUpdatedEvents.setValue(info)
                        return
                    }
                }
            }
        }
    }

    /**
     * Only attachment files are considered, and any whose id is already in `uploadedFiles` is
     * skipped. The limit is checked before each candidate. The reported count is the list size
     * minus the files added so far, so skipped and non-attachment files are counted too. Example:
     * 4 files, 1 added, then the limit is hit, which reports 3.
     */
    override fun onBinderFilesCreated(list: List<BinderFile>?) {
        if (list != null) {
            var count = 0
            for (file in list) {
                if (!file.isAttachment) {
                    continue
                }
                if (this.isFileLimitReached()) {
                    this.limitEvents.setValue(FileLimitReachedError(list.size - count))
                    return
                }
                if (this.uploadedFiles.values.none { TextUtils.equals(it.id, file.id) }) {
                    this.addAttachmentFrom(file)
                    count++
                }
            }
        }
    }

    /**
     * Failed files sort before all others, and within each group files run by ascending timestamp.
     * Example: a failed file with timestamp 9 comes before a pending file with timestamp 1.
     */
    private fun compareFiles(f1: FileInfo, f2: FileInfo): Int {
        val flag1 = this.failedFiles.get(f1.uuid) != null

        val flag2 = this.failedFiles.get(f2.uuid) != null

        if (flag1 and flag2) {
            return f1.timestamp.compareTo(f2.timestamp)
        }
        if (flag1) {
            return -1
        }
        if (flag2) {
            return 1
        } else {
            return f1.timestamp.compareTo(f2.timestamp)
        }
    }

    /**
     * The failure is stored before sorting, so the comparator already moves this file to the front
     * of the failed group. The update event is fired after the sort.
     */
    private fun recordUploadResult(file: FileInfo, error: CodedException) {
        this.fileErrorEvents.setValue(error)
        this.failedFiles.put(file.uuid, error)
        Collections.sort(this.attachedFiles, fileComparator)
        this.fileUpdatedEvents.setValue(file)
    }

    private val assigneeIds: List<String>?
        // ids of the assignees that are teams
        get() {
            // Assignees without a user are ignored. Ids are matched only against `binderMembers`,
            // so a team that is just an invitee is not returned. Without a member list the result
            // is null.
            val filteredAssignees = assignees.filter { it.user != null }
            val ids = filteredAssignees.map { it.user!!.userId }

            val members = binder?.binderMembers
            if (members != null) {
                val allUserAssignees = members.filter { ids.contains(it.userId) }
                val teamAssignees = allUserAssignees.filter { it.isTeam }
                return teamAssignees.map { it.userId }
            }
            return null
        }

    override fun onFoldersDeleted(list: List<BinderFolder>?) {}

    override fun onBinderFilesReady() {}

    override fun onBinderFilesDeleted(list: List<BinderFile>?) {}

    override fun onFoldersCreated(list: List<BinderFolder>?) {}

    override fun onFoldersUpdated(list: List<BinderFolder>?) {}

    override fun onFolderChanged(folder: BinderFolder?) {}

    /**
     * Only role users are mapped. The first workflow role whose roleId is a case-sensitive prefix
     * of the user id is turned into a User. Otherwise, or with no workflow, the same object comes
     * back.
     */
    fun convertToWorkflowRole(userObject: User): User {
        var role: WorkflowRole? = null
        if (userObject.isRole) {
            val workflow = this.workflow
            if (workflow != null) {
                for (r in workflow.roles) {
                    if (userObject.userId.startsWith(r.roleId, false)) {
                        role = r
                        break
                    }
                }
            }
        }

        Log.d(TAG, "convertToWorkflowRole userId = " + userObject.userId + " - " + role + " - " + userObject)
        return role?.toUser() ?: userObject
    }

    /**
     * Counts every attached file that has not failed, including files already uploaded. Example:
     * one uploaded and one failed file gives true, while a single failed file gives false.
     */
    fun hasPendingFiles(): Boolean {
        val pendingFiles = ArrayList<FileInfo>()
        for (file in this.attachedFiles) {
            if (this.failedFiles.get(file.uuid) == null) {
                pendingFiles.add(file)
            }
        }

        return pendingFiles.isNotEmpty()
    }

    /**
     * True while any attached file has neither failed nor finished uploading, that is, while a
     * result is still awaited.
     */
    fun hasUnprocessedFiles(): Boolean {
        for (file in this.attachedFiles) {
            if (this.failedFiles.get(file.uuid) == null && this.uploadedFiles.get(file.uuid) == null) {
                return true
            }
        }
        return false
    }

    /**
     * An uploaded file is deleted on the server, and its removal event fires only after that
     * succeeds. A file that was never uploaded is announced as removed at once. The failure record
     * is dropped immediately in both cases. `attachedFiles` is left as it is, and nothing happens
     * without a file manager.
     */
    open fun removeAttachment(fileInfo: FileInfo?) {
        Log.d(TAG, "removeAttachment: fileInfo=" + fileInfo)
        val fileManager = this.fileManager
        if (fileManager != null && fileInfo != null) {
            val file = this.uploadedFiles.get(fileInfo.uuid)
            if (file != null) {
                fileManager.deleteFiles(listOf(file), object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        Log.d(TAG, "deleteFiles: success")
                        uploadedFiles.remove(fileInfo.uuid)
                        fileRemovedEvents.setValue(fileInfo)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "deleteFiles: errorCode=" + errorCode + ", message=" + message)
                    }
                })
            } else {
                this.fileRemovedEvents.setValue(fileInfo)
            }
            this.failedFiles.remove(fileInfo.uuid)
        }
    }

    /**
     * Runs once when the owner is destroyed. It may delete the draft conversation, cleans up and
     * drops the uploader, file manager and both controllers, clears the file lists and ids, stops
     * the EventBus subscription and the object subscriber, and then calls the superclass.
     */
    override fun onCleared() {
        Log.d(TAG, "onCleared: deleteTempBinderAtLast=$deleteTempBinderAtLast")

        if (!TextUtils.isEmpty(this.tempBinder.objectId) && deleteTempBinderAtLast) {
            // Delete the temp binder
            BinderInteractor(this.tempBinder).deleteBinder(object : ResultCallback<Any?> {
                override fun onSuccess(result: Any?) {
                }

                override fun onError(errorCode: Int, message: String?) {
                }
            })
        }

        // dispose launchers
        if (this.uploader != null) {
            this.uploader!!.cleanup()
        }
        this.uploader = null

        if (this.fileManager != null) {
            this.fileManager!!.cleanup()
        }
        this.fileManager = null

        if (this.secondaryController != null) {
            this.secondaryController!!.cleanup()
        }
        this.secondaryController = null

        if (this.primaryController != null) {
            this.primaryController!!.cleanup()
        }
        this.primaryController = null

        this.pendingUploadCount = 0
        this.attachedFiles.clear()
        this.uploadedFiles.clear()

        // Unregistering here balances the registration in `init`. Without it, the EventBus would
        // keep delivering events to a cleared view model.
        EventBus.getDefault().unregister(this)

        this.targetBinderId = null

        this.binderViewToken = null

        this.commitBinderId = null
        if (this.disposable != null) {
            this.disposable!!.unsubscribe()
        }
        this.disposable = null

        super.onCleared()
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // import pages from a binder
        if (event.type == 216) {
            // The cast is unchecked: data that is not a list becomes null and is rejected below.
            // `extras` is cast to Bundle directly, so an event 216 without a Bundle throws.
            val files = event.data as? List<FileItem>
            val binderId = (event.extras as Bundle).getString("binder_id", null)

            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: binderId=" + binderId)

            if (files == null || binderId == null) {
                Log.e(
                    TAG,
                    "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: files or binder is null when import pages from binder."
                )
                return
            }

            // The id under `binder_id` becomes the copy source and the one under `sourceBoardId`
            // becomes the destination, as passed to `copyFilesFrom` below.
            val srcBinderId = (event.extras as Bundle).getString("sourceBoardId", null)
            if (srcBinderId == null) {
                Log.e(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: srcBinder is null when import pages from binder.")
                return
            }

            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: srcBinder=" + srcBinderId)
            val binderFiles: MutableList<BinderFile> = ArrayList()
            for (item in files) {
                binderFiles.add(item.baseObject as BinderFile)
            }

            // Names already in the attachment list are handed to `FileNameUtil.uniqueNames`
            // together with the incoming files. Its result is passed to the copy as its pageIds
            // argument.
            val fileNames: MutableList<String> = ArrayList()
            for (file in this.attachedFiles) {
                val name = file.name
                if (name != null && name.isNotEmpty()) {
                    fileNames.add(name)
                }
            }

            val pageIdsFromBinder = FileNameUtil.uniqueNames(binderFiles, fileNames)
            val bundle = event.extras as Bundle
            // On Android 13 and newer the class-typed overload of `getParcelable` is used, and
            // older releases use the untyped one. The value is then unwrapped into a
            // BinderFolderVO.
            val parcelable: Parcelable? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable("BinderFolderVO", Parcelable::class.java)
                } else {
                    bundle.getParcelable<Parcelable>("BinderFolderVO")
                }
            val folderVO = ParcelUtils.unwrap(parcelable) as BinderFolderVO?

            val folder = if (folderVO == null) null else folderVO.toBinderFolder()
            this.copyFilesFrom(
                binderId,
                binderFiles,
                pageIdsFromBinder,
                srcBinderId,
                folder
            )
        }
    }

    /**
     * It waits for the file-name list and then reports the given name unchanged. A lookup error is
     * passed to the listener as is.
     */
    private fun findNextFileName(fileName: String, listener: ResultCallback<String?>) {
        if (this.fileManager == null) {
            // the view model may be cleared.
            listener.onSuccess(null)
            return
        }

        this.fileManager!!.getFileNames(null, object : ResultCallback<List<String>?> {
            override fun onSuccess(nameList: List<String>?) {
                listener.onSuccess(fileName)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "getNameList() errorCode= {}, message={}", errorCode, message)
                listener.onError(errorCode, message)
            }
        })
    }

    open fun isMaxFilesEnforced(): Boolean {
        return true
    }

    /**
     * The cap is 50 attached entries, counting failed ones, and applies only while
     * `isMaxFilesEnforced` is true. Subclasses can override either method to change the cap.
     */
    open fun isFileLimitReached(): Boolean {
        if (this.attachedFiles.size >= 50 && this.isMaxFilesEnforced()) {
            return true
        } else {
            return false
        }
    }

    open fun hasActiveItem(): Boolean {
        return this.activeItem != null
    }

    /**
     * Creating the conversation is only the first step. It is then loaded through a new
     * controller, and only after that load succeeds are the draft's id, uploader and file manager
     * set. Errors at either stage are only logged.
     */
    open fun createTempConversation() {
        Log.d(TAG, "createTempConversation: ")

        BinderService.getInstance().conversationService
            .createTempConversation(object : ResultCallback<UserBinder?> {
                override fun onSuccess(userBinder: UserBinder?) {
                    Log.d(TAG, "createTempConversation: success")
                    this@ActionViewModel.secondaryController = BinderInteractor()
                    this@ActionViewModel.secondaryController!!
                        .setCallback(object : ResultCallback<Any?> {
                            override fun onSuccess(result: Any?) {
                                // The id is set before `binderReady` completes, so code resumed by
                                // `awaitBinderReady`, and any later `commit`, finds the temp
                                // binder ready.
                                tempBinder.objectId = userBinder!!.id
                                // Picked files are uploaded into the temp conversation, and its
                                // file list gives the names already taken there.
                                uploader = WhiteboardRequest().also { it.bindRoom(tempBinder) }
                                // Both fields are assigned directly here, without going through
                                // `bindUserService` or `setFileManager`.
                                fileManager = BinderFileManager().also { it.attach(tempBinder, null, null) }
                                // Completing before `createSourceItem` runs lets coroutines
                                // waiting in `awaitBinderReady` continue. A CompletableDeferred
                                // completes only once, so a second successful load would not
                                // change this.
                                binderReady.complete(Unit)
                                // what the action is made from (template, action being edited) is set up in it
                                createSourceItem()
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                Log.e(
                                    TAG,
                                    "createConversation() errorCode={}, message={}",
                                    errorCode,
                                    message
                                )
                            }
                        })
                    this@ActionViewModel.secondaryController!!
                        .load(userBinder!!.id, null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "onError: errorCode=" + errorCode + ", message=" + message
                    )
                }
            })
    }

    /**
     * `commit` calls this only when there is no edited item, no pending step and no mock binder.
     */
    abstract fun commitAll()

    open fun prepareCommit() {
    }

    abstract fun commitNewWorkflow()

    abstract fun commitPendingStep()

    /**
     * An existing workflow on the binder is returned without a server call. Otherwise one is
     * created with empty strings for both text arguments. Failure resumes with null rather than
     * throwing.
     */
    protected suspend fun createWorkflow(): Workflow? {
        return suspendCoroutine { c ->
            Log.d(TAG, "createWorkflow: ")
            val workflow = binder?.workflow
            if (workflow != null) {
                Log.d(TAG, "createWorkflow: workflow already existing.")
                c.resume(workflow)
            } else {
                BinderInteractor(binder).createWorkflow(
                    "",
                    "",
                    object : ResultCallback<Workflow?> {
                        override fun onSuccess(result: Workflow?) {
                            c.resume(result)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            c.resume(null)
                        }
                    })
            }
        }
    }

    /**
     * The token is for the temp binder's current id, so this should run after `awaitBinderReady`.
     * An error yields null.
     */
    protected suspend fun generateTempBinderViewToken(): String? {
        return suspendCoroutine { c ->
            Log.d(TAG, "generateTempBinderViewToken: ")
            TokenUtil.generateViewToken(
                this.tempBinder.objectId,
                object : ResultCallback<String?> {
                    override fun onSuccess(token: String?) {
                        c.resume(token)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        c.resume(null)
                    }
                })
        }
    }

    /**
     * Team assignee ids are computed synchronously, before the coroutine starts. Teams are invited
     * first as individual members, then the remaining assignees, with the team ids excluded.
     * `doFinish` runs after both, whatever they returned, and the work stops if viewModelScope is
     * cancelled.
     */
    protected fun sendInviteRequest(doFinish: (() -> Unit)? = null) {
        Log.d(TAG, "sendInviteRequest: ")

        val assigneesFromTeam = this.assigneeIds
        Log.d(TAG, "sendInviteRequest: assigneesFromTeam=" + assigneesFromTeam)

        viewModelScope.launch {
            if (!assigneesFromTeam.isNullOrEmpty()) {
                inviteTeamMembersAsIndividual(assigneesFromTeam)
            }
            inviteAssignees(assigneesFromTeam)
            doFinish?.invoke()
        }
    }

    /**
     * All three flags are passed as true. The result is true or false depending on the server
     * answer.
     */
    internal suspend fun inviteTeamMembersAsIndividual(
        inviteeUserIds: List<String>?
    ): Boolean {
        return suspendCoroutine { c ->
            Log.d(TAG, "inviteTeamMembersAsIndividual: ")
            val binder = binder
            if (binder != null) {
                BinderInteractor(binder).inviteUsers(
                    inviteeUserIds,
                    true,
                    true,
                    true,
                    object : ResultCallback<Void?> {
                        override fun onSuccess(result: Void?) {
                            c.resume(true)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            c.resume(false)
                        }
                    })
            }
        }
    }

    /**
     * Only assignees with a user who are not already members are invited (`getMembers(true)` gives
     * the current ids), and excluded ids are dropped. When `excludedUsers` is null, no assignee
     * passes the filter. With nobody left, it resumes true without a server call.
     */
    internal suspend fun inviteAssignees(excludedUsers: List<String>?): Boolean {
        return suspendCoroutine { c ->
            Log.d(TAG, "inviteAssignees: excludedUsers=" + excludedUsers)
            val binder = binder
            if (binder != null) {
                val originalMemberIds = binder.getMembers(true).map { it.userId }
                val inviteeUsers = this.assignees
                    .filter { it.user != null }
                    .filter {
                        !originalMemberIds.contains(it.user!!.userId) &&
                            excludedUsers != null && !excludedUsers.contains(it.user!!.userId)
                    }
                val assigneeIDs = inviteeUsers.map { it.user!!.userId }

                Log.d(TAG, "inviteAssignees: inviteeUserIds=" + assigneeIDs)
                if (assigneeIDs.isNotEmpty()) {
                    BinderInteractor(binder).inviteUsers(
                        assigneeIDs,
                        true,
                        true,
                        true,
                        object : ResultCallback<Void?> {
                            override fun onSuccess(result: Void?) {
                                c.resume(true)
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                c.resume(false)
                            }
                        })
                } else {
                    Log.d(TAG, "inviteAssignees: already binder member")
                    c.resume(true)
                }
            }
        }
    }

    /**
     * Adds `pendingStep`'s new neighbour to the conversation's workflow. The step carries a type
     * mapped from the action type, a title from the item, an order number worked out from the
     * existing steps and milestones, the assignees as participants, and the draft conversation as
     * its topic. Returns whether the server accepted it.
     */
    protected suspend fun addFlowStep(
        baseObj: Item?,
        tempBinderViewToken: String?,
        tempBinderId: String? = ""
    ): Boolean {
        return suspendCoroutine { c ->
            Log.d(TAG, "addFlowStep: baseObj=" + baseObj.toString() + ", tempBinderId=" + tempBinderId)

            val pendingStep = this.pendingStep
            if (pendingStep != null) {
                val topicId = binder?.objectId ?: ""
                // An empty workflow id on the pending step falls back to the binder's own workflow
                // id.
                val wrId = if (pendingStep.workflowId.isEmpty())
                    binder?.workflow?.id
                else pendingStep.workflowId
                val wrData = Workflow(
                    topicId,
                    wrId
                )
                Log.d(TAG, "addFlowStep: flow=" + wrData)
                val interactor = BinderWorkflowInteractor()
                interactor.initialize(wrData, null)

                var title = ""
                // The title comes from a Transaction's title or a Task's or Document2's name. Any
                // other item, or null, gives an empty title.
                if (baseObj is Transaction) {
                    title = baseObj.title ?: ""
                } else if (baseObj is Task) {
                    title = baseObj.name ?: ""
                } else if (baseObj is Document2) {
                    title = baseObj.name ?: ""
                }

                // step type for the current action type
                var milestoneType = 0

                // Action types not listed keep milestone type 0.
                when (this.flowConfig.actionType) {
                    10 -> milestoneType = 40
                    20 -> milestoneType = 41
                    30 -> milestoneType = 30
                    40 -> milestoneType = 31
                    50 -> milestoneType = 20
                    75 -> milestoneType = 70
                    200 -> milestoneType = 60
                    210 -> milestoneType = 50
                    78 -> milestoneType = 73
                    79 -> milestoneType = 74
                }

                // This is only the baseline. The position branches below may replace it.
                var newStepOrder: Float
                if (pendingStep.isPending) {
                    Log.d(TAG, "addFlowStep: using cached order number -> " + this.orderNumber)
                    newStepOrder = this.orderNumber
                } else {
                    Log.d(TAG, "addFlowStep: add after the current step.")
                    newStepOrder = pendingStep.orderNumber
                }

                // Ordinary steps and milestones are merged and sorted by order, so milestones can
                // be found by order relative to the pending step.
                val allSteps: MutableList<WorkflowStep> = ArrayList()
                allSteps.addAll(interactor.getSteps())
                val milestoneSteps: List<WorkflowStep> =
                    interactor.getMilestones().map { MilestoneSteps.toWorkflowStep(it) }
                allSteps.addAll(milestoneSteps)

                val stepsBeforeAdded: List<WorkflowStep> = allSteps.sortedBy { it.orderNumber }
                Log.d(
                    TAG,
                    "addFlowStep: stepsBeforeAdded=" + stepsBeforeAdded + ", currentOrderNum=" + newStepOrder +
                        ", newStepPosition=" + this.newStepPosition
                )

                var nearestMilestone: WorkflowStep? = null
                val newAddedStepOrder: Float
                if (!stepsBeforeAdded.isEmpty()) {
                    when (this.newStepPosition) {
                        // Example: milestones at 100 and 500 and a pending step at 700 give 500 +
                        // 100 = 600. With no milestone at or before it, the new step takes the
                        // first step's order.
                        200 -> {
                            nearestMilestone = stepsBeforeAdded.lastOrNull {
                                it.isMilestone && pendingStep.orderNumber >= it.orderNumber
                            }
                            Log.d(TAG, "addFlowStep: the nearest milestone is " + nearestMilestone)
                            newAddedStepOrder = if (nearestMilestone != null) nearestMilestone.orderNumber + 100
                            else stepsBeforeAdded.first().orderNumber
                        }

                        // Example: no milestone at or after the pending step and a last step at
                        // 900 give 1000. When a later milestone exists, the result is the baseline
                        // order plus 100.
                        300 -> {
                            nearestMilestone = stepsBeforeAdded.firstOrNull {
                                it.isMilestone && pendingStep.orderNumber <= it.orderNumber
                            }
                            newAddedStepOrder = (if (nearestMilestone == null) stepsBeforeAdded.last().orderNumber
                            else newStepOrder) + 100
                        }

                        else -> {
                            nearestMilestone = stepsBeforeAdded.lastOrNull {
                                it.isMilestone && newStepOrder >= it.orderNumber
                            }
                            val cachedStep = this.cachedStep
                            // Case 2: both the pending step and the cached step are pending. The
                            // cached index picks the order of that step, or last + 100 when the
                            // index runs past the end. Example: index 5 with 3 steps ending at 700
                            // gives 800.
                            if (pendingStep.isPending && cachedStep != null && cachedStep.isPending) {
                                Log.d(TAG, "addFlowStep: run into case 2, cachedStepIndex=" + this.cachedStepIndex)
                                val index = this.cachedStepIndex
                                if (index != null && !stepsBeforeAdded.isEmpty()) {
                                    if (index >= stepsBeforeAdded.size) {
                                        newStepOrder = stepsBeforeAdded.last().orderNumber + 100
                                    } else {
                                        newStepOrder = stepsBeforeAdded[index].orderNumber
                                    }
                                }
                            } else if (pendingStep.isPending && cachedStep != null) {
                                Log.d(TAG, "addFlowStep: run into case 1")
                                newStepOrder = cachedStep.orderNumber
                            } else {
                                // Neither cached case applies, so the step goes 100 after the
                                // baseline. Example: a non-pending step at 300 gives 400.
                                newStepOrder += 100
                            }
                            newAddedStepOrder = newStepOrder
                        }
                    }
                } else {
                    // An empty workflow starts the new step at 100.
                    newAddedStepOrder = 100f
                }

                Log.d(TAG, "addFlowStep: newAddedStepOrder=" + newAddedStepOrder)

                val description = this.flowConfig.description
                val participants: List<User> = this.assignees
                    .filter { it.user != null }
                    .map { it.user!! }

                // The default `tempBinderId` of "" means the draft conversation's own id is used
                // as the step's topic.
                val topic: String?
                if (TextUtils.isEmpty(tempBinderId)) {
                    topic = this.tempBinder.objectId
                } else {
                    topic = tempBinderId
                }
                val tag = submissionTag
                val commitConversation = this.commitFlag
                val extraJson = buildExtraJson()
                // The interactor is closed on both outcomes before resuming, so no interactor
                // stays open after the call.
                interactor.addStep(
                    pendingStep, NewWorkflowStepData(
                        milestoneType, description, title, newAddedStepOrder,
                        participants, topic, tempBinderViewToken,
                        baseObj, tag, commitConversation,
                        extraJson
                    ),
                    object : ResultCallback<WorkflowStep?> {
                        override fun onSuccess(step: WorkflowStep?) {
                            Log.d(TAG, "addFlowStep: success")
                            interactor.close()
                            c.resume(true)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(
                                TAG,
                                "addFlowStep: errorCode=" + errorCode + ", message=" + message
                            )
                            interactor.close()
                            c.resume(false)
                        }
                    })
            }
        }
    }

    /**
     * Both the draft and the target conversation must have ids, or nothing happens. COMMITTING is
     * set before the first matching route runs: an edited item goes first, then a pending step,
     * then a mock binder (committed locally), and otherwise `commitAll`.
     */
    open fun commit() {
        Log.d(TAG, "commit: ")
        if (TextUtils.isEmpty(this.tempBinder.objectId)) {
            Log.w(TAG, "commit: temp binder not ready")
            return
        }
        if (TextUtils.isEmpty(binder?.objectId)) {
            Log.w(TAG, "commit: target binder not ready")
            return
        }

        this.commitStateEvents.setValue(CommitStatus.COMMITTING)

        if (this.activeItem != null) {
            this.commitNewWorkflow()
        } else if (this.pendingStep != null) {
            this.commitPendingStep()
        } else if (binder != null && binder!!.isMock) {
            Log.d(TAG, "commit: in mock binder")
            LocalBoardManager.commitMockBinder(
                binder!!.objectId,
                object : ResultCallback<Any?> {
                    override fun onSuccess(result: Any?) {
                        markCommitted()
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        reportCommitFailure(errorCode, message)
                    }
                }
            )
        } else {
            this.commitAll()
        }
    }

    /**
     * The source Room carries only its id. When a custom chat content provider is set, the source
     * is first loaded through a controller, and the copy runs once it has synced; that controller
     * is cleaned up after the copy or on load failure. Without a provider, the copy runs at once
     * on the unsynced Room.
     */
    fun copyFilesFrom(
        fromBinderId: String,
        files: List<BinderFile>,
        pageIds: List<String>?,
        toBinderId: String,
        from: BinderFolder?,
        needReplaceFile: Boolean = true,
        overWriteIfConflicts: Boolean = false,
        listener: ResultCallback<List<BinderFile>>? = null
    ) {
        Log.d(
            TAG,
            "copyFilesFrom: fromBinderId=" + fromBinderId + ", toBinderId=" + toBinderId
        )

        val binder = Room()
        binder.objectId = fromBinderId

        val onCopyFilesTask = listener

        val hasListener = ClientDelegate.getCustomChatContentProvider() != null
        Log.d(TAG, "copyFilesFrom: hasListener=" + hasListener)
        if (hasListener) {
            val controller = BinderInteractor(binder)
            controller.setCallback(object : ResultCallback<Any?> {
                override fun onSuccess(result: Any?) {
                    doCopyFiles(
                        binder,
                        hasListener,
                        files,
                        toBinderId,
                        from,
                        pageIds,
                        needReplaceFile,
                        overWriteIfConflicts,
                        onCopyFilesTask
                    ) { controller.cleanup() }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.w(TAG, "onCreateBoard() errorCode={}, message={}", errorCode, message)
                    controller.cleanup()
                    onCopyFilesTask?.onError(errorCode, message)
                }
            })
            controller.load(fromBinderId, null)
        } else {
            this.doCopyFiles(
                binder,
                hasListener, files, toBinderId, from, pageIds,
                needReplaceFile, overWriteIfConflicts, onCopyFilesTask
            )
        }
    }

    /**
     * A fresh manager is created for each copy. When a provider is present, the source folder is
     * taken from the first file's parent folder. The listener hears the result before the manager
     * is cleaned up, and `onDone` runs last in both outcomes.
     */
    private fun doCopyFiles(
        binder: Room,
        hasListener: Boolean,
        files: List<BinderFile>,
        toBinderId: String,
        from: BinderFolder?,
        pageIds: List<String>?,
        needReplaceFile: Boolean,
        overWriteIfConflicts: Boolean,
        listener: ResultCallback<List<BinderFile>>?,
        onDone: (() -> Unit)? = null
    ) {
        Log.d(TAG, "doCopyFiles: ")

        val binderFileManager = BinderFileManager()
        binderFileManager.setup(binder, null, null)

        if (hasListener) {
            val file = files.firstOrNull()
            if (file != null) {
                binderFileManager.setSourceFolder(file.parentFolder, null)
            }
        }

        binderFileManager.setListener(ClientDelegate.getCustomChatContentProvider())

        binderFileManager.copyFiles(
            files, toBinderId, from, pageIds, needReplaceFile, overWriteIfConflicts,
            null, object : ResultCallback<List<BinderFile>?> {
                override fun onSuccess(copies: List<BinderFile>?) {
                    Log.d(TAG, "copyFiles: success")
                    listener?.onSuccess(copies)
                    binderFileManager.cleanup()
                    onDone?.invoke()
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        TAG,
                        "copyFiles: errorCode=" + errorCode +
                            ", message=" + message
                    )
                    listener?.onError(errorCode, message)
                    binderFileManager.cleanup()

                    onDone?.invoke()
                }
            })
    }

    /**
     * Shared success path for uploads. It decrements the pending count (closing the alert at zero
     * or below), records the server file, updates the list entry, notifies the caller's listener,
     * and then runs the `onFileAttached` hook.
     */
    private fun handleFileUploadSuccess(info: FileInfo, file: BinderFile, listener: ResultCallback<BinderFile>?) {
        Log.d(TAG, "handleFileUploadSuccess: ")
        if (--pendingUploadCount <= 0) {
            this.alertEvents.setValue(AlertType.DISMISS_LARGE_FILE_ALERT)
        }
        this.uploadedFiles.put(info.uuid, file)
        this.fileUpdatedEvents.setValue(info)

        if (listener != null) {
            listener.onSuccess(file)
        }

        this.onFileAttached(file)
    }

    /**
     * Shared failure path, mirroring the success path: decrement, record the failure and re-sort,
     * then pass the error code and message to the caller's listener.
     */
    private fun handleUploadFailure(file: FileInfo, error: CodedException, listener: ResultCallback<BinderFile>?) {
        if (--pendingUploadCount <= 0) {
            this.alertEvents.setValue(AlertType.DISMISS_LARGE_FILE_ALERT)
        }
        this.recordUploadResult(file, error)

        if (listener != null) {
            listener.onError(error.errorCode, error.errorMessage)
        }
    }

    /**
     * Declared open so call sites can pass an anonymous subclass. A null file on success throws at
     * `file!!`.
     */
    private open inner class UploadMxFileCallback(
        private val info: FileInfo,
        private val listener: ResultCallback<BinderFile>?
    ) : ResultCallback<BinderFile?> {
        override fun onSuccess(file: BinderFile?) {
            handleFileUploadSuccess(this.info, file!!, listener)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                TAG,
                "handleMxFileUploadFailure: errorCode=$errorCode, errorMessage=$message"
            )
            handleUploadFailure(info, CodedException(errorCode, message), listener)
        }
    }

    /**
     * Behaves the same as UploadMxFileCallback. It is used for path-based uploads.
     */
    private open inner class UploadResourceFileCallback(
        private val info: FileInfo,
        private val listener: ResultCallback<BinderFile>?
    ) : ResultCallback<BinderFile?> {
        override fun onSuccess(file: BinderFile?) {
            handleFileUploadSuccess(this.info, file!!, listener)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                TAG,
                "handleMxFileUploadFailure: errorCode=$errorCode, errorMessage=$message"
            )
            handleUploadFailure(info, CodedException(errorCode, message), listener)
        }
    }

    /**
     * Used for image uploads, which have no caller listener. The bookkeeping is inline, matching
     * the shared handlers except for the listener call.
     */
    private inner class CreateImageFileCallback(private val info: FileInfo) :
        ResultCallback<BinderFile?> {
        override fun onSuccess(file: BinderFile?) {
            Log.d(
                TAG,
                "handleImageFileUploadSuccess: file.getId() = {}",
                file!!.id
            )
            if (--pendingUploadCount <= 0) {
                alertEvents.setValue(AlertType.DISMISS_LARGE_FILE_ALERT)
            }

            uploadedFiles.put(this.info.uuid, file)
            fileUpdatedEvents.setValue(this.info)

            onFileAttached(file)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                TAG,
                "handleMxFileUploadFailure: errorCode=$errorCode, errorMessage=$message"
            )

            if (--pendingUploadCount <= 0) {
                alertEvents.setValue(AlertType.DISMISS_LARGE_FILE_ALERT)
            }
            val error = CodedException(errorCode, message)
            recordUploadResult(this.info, error)
        }
    }

    /**
     * The alert is dismissed after every result, even when other uploads are still counted as
     * pending.
     */
    private inner class UploadVideoCallback(private val info: FileInfo) :
        ResultCallback<BinderFile?> {
        override fun onSuccess(file: BinderFile?) {
            handleFileUploadSuccess(this.info, file!!, null)

            // 关闭被动的上传视频消息
            alertEvents.setValue(AlertType.DISMISS_LARGE_FILE_ALERT)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                TAG,
                "UploadVideoCallback() errorCode = {}, errorMessage = {}",
                errorCode,
                message
            )
            handleUploadFailure(this.info, UploadError(errorCode, message), null)

            // 关闭被动的上传视频消息
            alertEvents.setValue(AlertType.DISMISS_LARGE_FILE_ALERT)
        }
    }

    /**
     * Called by `createTempConversation` once the draft conversation is loaded. Implementations
     * set up `sourceItem` or `activeItem` there.
     */
    abstract fun createSourceItem()

    /**
     * These internal pass-throughs give subclasses and other code in the module access to the
     * private upload bookkeeping.
     */
    internal fun handleUploadSuccess(info: FileInfo, file: BinderFile, listener: ResultCallback<BinderFile>?) =
        handleFileUploadSuccess(info, file, listener)

    internal fun handleUploadError(info: FileInfo, error: CodedException, listener: ResultCallback<BinderFile>? = null) =
        handleUploadFailure(info, error, listener)

    internal fun notifyFileError(info: FileInfo, error: CodedException) = recordUploadResult(info, error)


    // What the action editors (BaseActionViewModel and its subclasses) read and call: the action
    // being edited is activeItem, the content-library template it starts from is sourceItem, and
    // the temp binder is where the draft is built before it is copied into binder.
    private val pendingTasks: MutableList<(() -> Unit) -> Unit> = ArrayList()
    /**
     * Completed once by `createTempConversation` and awaited in `awaitBinderReady`.
     */
    private val binderReady = CompletableDeferred<Unit>()
    private var binderLoader: BinderInteractorImpl? = null
    /**
     * Renamed on the JVM because `getActionData()` is also declared. `state` below is renamed for
     * the same reason against `getState()`.
     */
    @get:JvmName("actionDataOf") val actionData: ActionData get() = flowConfig
    /** Where submitting a step of the action (a file request's upload) stands. */
    val actionStatus = MutableLiveData<CommitStatus?>()

    fun getActionData(): ActionData = flowConfig
    // the same data under the names the editors give it
    @get:JvmName("stateOf") val state: ActionData get() = flowConfig
    fun getState(): ActionData = flowConfig
    val stepLimits: ActionData get() = flowConfig
    fun getStepsData(): ActionData = flowConfig
    fun getAssignees(): MutableList<Assignee> = assignees
    fun getCommitFlag(): MutableLiveData<CommitStatus?> = commitStateEvents
    fun getErrorEvents(): MutableLiveData<ActionCommitError?> = errorEvents
    fun getLoadState(): MutableLiveData<LoadState?> = pendingEvents
    fun getAttachmentRemovedEvents(): MutableLiveData<FileInfo?> = fileRemovedEvents
    fun getEditingObject(): T? = activeItem
    fun getContentLibraryTemplate(): T? = sourceItem
    fun getTargetBinder(): Room = tempBinder
    /**
     * The flow's own custom data wins. Only when it is null is the overridable default used.
     */
    fun getCustomData(): String? = flowConfig.customData ?: getDefaultStepTitle()

    /** The custom data a new action starts with (an e-sign request's DocuSign data); none by default. */
    open fun getDefaultStepTitle(): String? = null
    fun getObjectSubscriber(): ActionObjectSubscriber? = disposable
    fun setObjectSubscriber(subscriber: ActionObjectSubscriber?) {
        disposable = subscriber
    }
    fun getBinderInteractor(): BinderInteractorImpl? = binderLoader
    fun setBinderInteractor(interactor: BinderInteractorImpl?) {
        binderLoader = interactor
    }

    /** Uploaded attachments by the key of their FileInfo. */
    fun getAttachments(): MutableMap<String, BinderFile> = uploadedFiles

    fun addAttachment(file: BinderFile) = addAttachmentFrom(file)

    fun setProcessing(processing: Boolean) {
    }

    /** Several assignees are offered when more than one step may be added. */
    /** Approvals and acknowledgements go to several assignees. */
    open fun isSupportMultiAssignees(): Boolean = flowConfig.type == 10 || flowConfig.type == 20

    /** Where, relative to the pending step, a new flow step goes; null when none is being added. */
    fun getAnchorPosition(): Int? = if (pendingStep != null) newStepPosition else null

    /** A step of a flow template (no running flow): due dates are kept as offsets, not converted. */
    fun isTemplateFlow(): Boolean = binder?.isContentLibrary == true

    /** A due date stored as a UTC day, moved to the same calendar day in this time zone. */
    fun toLocalTime(utcTime: Long): Long =
        if (utcTime <= 0L) utcTime else utcTime - TimeZone.getDefault().getOffset(utcTime)

    /** The flow step settings changed on this screen: the commit choice, when it differs. */
    fun hasFlowStepChanges(): Boolean = isCommitPending

    /**
     * Example: commitFlag true gives true. Null or false both give false, so "no choice" and
     * "false" look the same here.
     */
    fun getFlowStepChanges(): JSONObject = JSONObject().put("commit_conversation", commitFlag == true)

    /** Runs the queued tasks one after another, then done. */
    fun runPendingTasks(done: (() -> Unit)? = null) {
        // Each task receives a continuation and must call it, or the chain stops. The head is
        // removed before it runs, so the continuation moves on to the next task. Example: with two
        // tasks, the first runs, calls back, the second runs, calls back, and then `done` runs
        // once the list is empty.
        if (pendingTasks.isEmpty()) {
            done?.invoke()
            return
        }
        pendingTasks.removeAt(0).invoke { runPendingTasks(done) }
    }

    /** Returns once the temp binder exists (createTempConversation has loaded it). */
    protected suspend fun awaitBinderReady() {
        // Returns at once when the id is already set. Otherwise it suspends until
        // `createTempConversation` completes the deferred.
        if (TextUtils.isEmpty(tempBinder.objectId)) binderReady.await()
    }

    protected suspend fun fetchViewToken(): String? = generateTempBinderViewToken()

    /** Attaches the files to the transaction one by one, then runs done. */
    protected fun callAddAttachments(
        interactor: TransactionOperations,
        room: Room,
        transaction: Transaction,
        files: Iterator<BinderFile>,
        done: () -> Unit
    ) {
        // The shared iterator is consumed one file at a time, and each file is attached only after
        // the previous one answers. Failures are logged and skipped, so `done` is reached once the
        // iterator is exhausted.
        if (!files.hasNext()) {
            done()
            return
        }
        interactor.addAttachment(room, transaction, files.next(), object : ResultCallback<List<Binder2>> {
            override fun onSuccess(result: List<Binder2>?) {
                callAddAttachments(interactor, room, transaction, files, done)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "callAddAttachments: errorCode=$errorCode, message=$message")
                callAddAttachments(interactor, room, transaction, files, done)
            }
        })
    }

    protected fun callDeleteAttachments(
        transaction: Transaction,
        room: Room,
        references: List<BinderReference>,
        callback: ResultCallback<Void>?
    ) {
        // A new interactor bound to the room is created for each call, and the callback receives
        // its result.
        val interactor = TransactionListInteractor()
        interactor.setBinder(room)
        interactor.deleteAttachments(transaction, references, callback)
    }

    /** A flow step was added and the flow updated: the flow's screens refresh (ActionEvent 230). */
    fun markFlowUpdated() {
        // Only the event is posted. The commit state is left untouched.
        EventBus.getDefault().post(ActionEvent(230))
    }

    /** Adding the flow step failed: the commit fails with the error. */
    fun markFlowUpdateFailed(errorCode: Int, message: String?) {
        // `postValue` allows calls from any thread. Unlike `reportCommitFailure`, `lastError` is
        // not updated.
        commitStateEvents.postValue(CommitStatus.FAILED)
        errorEvents.postValue(ActionCommitError(errorCode, message))
    }

    /** A new action: the same as commitAll. */
    open fun createAction() = commitAll()

    /** A new action added to a flow as a step: the same as commitPendingStep. */
    open fun createActionAsFlowStep() = commitPendingStep()

    /** Loads the action being edited, or the template it starts from: the same as createSourceItem. */
    open fun createFromActionTemplate() = createSourceItem()

    /** Saves the action being edited: the same as commitNewWorkflow. */
    open fun editAction() = commitNewWorkflow()

    // The commit state and error under the names the preview and milestone screens observe.
    val commitStatus: MutableLiveData<CommitStatus?> get() = commitStateEvents
    val commitError: MutableLiveData<ActionCommitError?> get() = errorEvents
    /**
     * Both `commitError` and `actionResult` return the same LiveData as `errorEvents`.
     */
    val actionResult: MutableLiveData<ActionCommitError?> get() = errorEvents
    fun getStatus(): MutableLiveData<CommitStatus?> = commitStateEvents

    /** The conversation the action goes to. */
    val destBinder: Room? get() = binder

    /** Loads the steps of the conversation's flow: none when it can't. */
    protected suspend fun loadSteps(): List<WorkflowStep> = suspendCoroutine { c ->
        val interactor = BinderWorkflowInteractor()
        // The workflow is identified by the binder's last workflow. A null result or an error
        // yields an empty list, and the interactor is closed either way.
        interactor.initialize(Workflow(binder?.objectId ?: "", binder?.lastWorkflow?.id), null)
        interactor.fetchBinders(object : ResultCallback<List<WorkflowStep>> {
            override fun onSuccess(result: List<WorkflowStep>?) {
                interactor.close()
                c.resume(result ?: emptyList())
            }

            override fun onError(errorCode: Int, message: String?) {
                interactor.close()
                c.resume(emptyList())
            }
        })
    }

    companion object {
        private const val TAG = "ActionViewModel"

        /**
         * Copies files of the (synced) source binder into destId, or into the source binder itself
         * without one, inside the attachment folder when given; destIds name the copies. With copy
         * false the originals are removed once copied (a move). onDone runs once it is answered.
         */
        @JvmStatic
        fun copyFiles(
            source: Room,
            copy: Boolean,
            files: List<BinderFile>,
            destId: String?,
            attachment: Attachment?,
            destIds: List<String>?,
            withSubFiles: Boolean,
            withUnsupported: Boolean,
            callback: ResultCallback<List<BinderFile>>?,
            onDone: () -> Unit
        ) {
            // A null destId sends the copies back into the source binder. With copy false, the
            // originals are removed without waiting for an answer before success is reported. The
            // manager is cleaned up before `onDone` runs, on both outcomes.
            val manager = BinderFileManager()
            manager.setup(source, null, null)
            manager.createGroup(files, destId ?: source.id, attachment, destIds, withSubFiles, withUnsupported, null,
                object : ResultCallback<List<BinderFile>> {
                    override fun onSuccess(copies: List<BinderFile>?) {
                        if (!copy) {
                            manager.removeItems(files, null)
                        }
                        callback?.onSuccess(copies)
                        manager.cleanup()
                        onDone()
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "copyFiles: errorCode={}, message={}", errorCode, message)
                        callback?.onError(errorCode, message)
                        manager.cleanup()
                        onDone()
                    }
                })
        }
    }
}
