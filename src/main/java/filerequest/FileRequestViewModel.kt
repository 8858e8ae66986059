/*
 * Builds and edits a file request as a transaction with one uploader step, optionally followed by
 * a reviewer step, and tracks the files attached to it. prepareAction turns assignees and the
 * optional sourceItem into flowConfig.steps, while fillObjStepsRequest and stepsChanged compare an
 * existing transaction with wasSingleStep and assignees to emit JSON step patches. Attached files
 * pass through onFileAttached and onItemsAdded2 into addAttachmentTo, which links them to
 * transaction and keeps uploadedFiles mapping FileInfo uuids to server files; restoreAttachments,
 * removeAttachment and the folder listener read that map. submitStep commits the first step and
 * reports progress through actionStatus.
 */
package filerequest

import android.text.TextUtils
import com.belrazo.binder.ui.action.BaseActionViewModel
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.util.Log
import app.flow2.ApprovalStepData
import app.flow2.FileInfo
import kotlin.jvm.internal.Ref
import app.meet.TransactionSession
import meet.BinderFileInteractor
import app.meet.BinderFileManager
import app.meet.ResultCallback
import app.meet.TransactionListInteractor
import app.model.Attachment
import app.model.Binder2
import app.model.BinderFile
import app.model.Page
import app.model.Transaction
import app.model.Transaction.ApprovalAction
import app.model.Transaction.TransactionStep
import org.json.JSONArray
import org.json.JSONObject
import transaction.TransactionPresenter
import app.action.Assignee

class FileRequestViewModel : BaseActionViewModel() {

    /**
     * Attachment, restore, removal and submit calls reach the server only while this is non-null;
     * removeAttachment with it null just emits the removal event.
     */
    var transaction: Transaction? = null
    // true when the flow includes a reviewer step after the uploader step
    var wasSingleStep: Boolean = true

    /**
     * Default due period for a new request; wasSingleStep starts true, so a reviewer step is
     * generated unless retrieveDataFromTemplate changes it.
     */
    init {
        flowConfig.dueDays = 30
        wasSingleStep = true
    }

    /**
     * Appends step patches to steps and returns whether any were added. The reviewer step is added
     * or deleted first, then each existing step's assignee is compared. Example: a one-step
     * transaction with order number 3 while wasSingleStep is true gets a "new-step" entry with
     * order_number 4, plus a patch for that step if assignees[0] now names another user.
     */
    override fun fillObjStepsRequest(
        transaction: Transaction, steps: JSONArray,
        stepGroups: JSONArray, attachmentsChanged: Boolean
    ): Boolean {

        // The helpers share this flag; it stays false unless one of them appends a patch.
        val participantChanged = Ref.BooleanRef()
        // Two or more steps while only one is wanted deletes the step at index 1; one step while a
        // reviewer is wanted adds one after it. Any other count leaves the step list as it is.
        if (transaction.steps.size > 1 && !this.wasSingleStep) {
            deleteReviewerStep(steps, participantChanged, transaction.steps[1])
        } else if (transaction.steps.size == 1 && this.wasSingleStep) {
            addReviewerStep(steps, participantChanged, transaction.steps[0].orderNumber.toInt())
        }

        if (transaction.steps.isNotEmpty()) {
            updateUploaderStep(steps, participantChanged, transaction.steps)
        }
        Log.d("FileRequestViewModel", "fillObjStepsRequest: changed=" + participantChanged.element)
        return participantChanged.element
    }

    /**
     * Returns true exactly when fillObjStepsRequest would add or delete the reviewer step;
     * assignee changes alone do not count here.
     */
    override fun stepsChanged(transaction: Transaction): Boolean {
        val contentChanged = Ref.BooleanRef()
        if (transaction.steps.size > 1 && !this.wasSingleStep) {
            contentChanged(contentChanged)
        } else if (transaction.steps.size == 1 && this.wasSingleStep) {
            contentChanged(contentChanged)
        }
        Log.d("FileRequestViewModel", "stepsChanged: changed=" + contentChanged.element)
        return contentChanged.element
    }

    private fun contentChanged(contentChanged: Ref.BooleanRef) {
        Log.d("FileRequestViewModel", "contentChanged: ")
        contentChanged.element = true
    }

    /**
     * Builds the reviewer entry for an existing transaction: order_number is one past the given
     * order, the actions are serialized into a JSON string, and the assignee is the second entry
     * in assignees or else the current user.
     */
    private fun addReviewerStep(
        stepsObj: JSONArray,
        participantChanged: Ref.BooleanRef, orderNumber: Int
    ) {
        Log.d("FileRequestViewModel", "addReviewerStep: ")
        val newStepObj = JSONObject()
        val actionObjArray = JSONArray()
        val newStepData = buildStepForReviewer2(null, orderNumber)
        for (action in newStepData.actions) {
            actionObjArray.put(action.toJson())
        }
        newStepObj.put("step_id", "new-step")
        newStepObj.put("order_number", orderNumber + 1)
        var assigneeUId: String? = null
        // buildStepForReviewer2 above may have appended to assignees, so this size check sees the
        // list after that append.
        if (assignees.size > 1) {
            assigneeUId = assignees[1].user?.userId
        } else {
            assigneeUId = tempBinder.currentUser.userId
        }
        newStepObj.put("assignee_user_id", assigneeUId)
        newStepObj.put("actions", actionObjArray.toString())
        stepsObj.put(newStepObj)
        participantChanged.element = true
    }

    /**
     * Only the step id and a deletion flag are sent; the step's other fields are not included.
     */
    private fun deleteReviewerStep(
        stepsObj: JSONArray,
        participantChanged: Ref.BooleanRef, step: TransactionStep
    ) {
        Log.d("FileRequestViewModel", "deleteReviewerStep: ")
        val stepObj = JSONObject()
        stepObj.put("step_id", step.id)
        stepObj.put("is_deleted", true)
        stepsObj.put(stepObj)

        participantChanged.element = true
    }

    /**
     * Every step, not only the first, is checked against the assignee at the same index, and a
     * patch is emitted only where the user id differs. Example: steps assigned A,B with assignees
     * A,C yield one patch moving step 2 to C. Steps past the end of assignees are skipped.
     */
    private fun updateUploaderStep(
        stepsObj: JSONArray,
        participantChanged: Ref.BooleanRef, steps: MutableList<TransactionStep>
    ) {
        Log.d("FileRequestViewModel", "updateUploaderStep: ")
        steps.forEachIndexed { index, originStep ->
            if (assignees.size > index) {
                val participant = assignees[index].user
                // TextUtils.equals treats two nulls as equal, so a step and an assignee that both
                // lack a user id produce no patch.
                if (!TextUtils.equals(participant?.userId, originStep.assignee.userId)) {

                    val stepObj = JSONObject()
                    stepObj.put("step_id", originStep.getId())
                    stepObj.put("assignee_user_id", participant?.userId)
                    stepsObj.put(stepObj)

                    participantChanged.element = true
                }
            }
        }
    }

    /**
     * Reopening is wanted only when the first step's assignee changed. Null users are dropped from
     * assignees before comparing, so the first compared entry may not be assignees[0]. Example:
     * steps A,B with assignees C give true; either list empty gives false.
     */
    override fun shouldReopen(transaction: Transaction): Boolean {
        val lastSteps = transaction.steps.map { it.assignee?.userId }
        val newSteps = assignees.filter { it.user != null }.map { it.user!!.userId }
        return !(lastSteps.isEmpty() || newSteps.isEmpty() || lastSteps[0] == newSteps[0])
    }

    /**
     * Rebuilds flowConfig.steps from scratch: the uploader step always, then the reviewer step
     * only while wasSingleStep is true. Needs at least one entry in assignees.
     */
    override fun prepareAction() {
        Log.d("FileRequestViewModel", "generateSteps: ")
        this.flowConfig.steps.clear()
        val sourceItem = sourceItem
        val srcSteps: MutableList<TransactionStep>? = sourceItem?.steps

        // uploader
        val uploaderStep = ApprovalStepData()
        uploaderStep.assignee = assignees[0].user
        uploaderStep.stepNumber = 0
        // Source order numbers below 1 are raised to 1, so 0 becomes 1; a source step keeps its
        // own actions instead of the default upload action.
        if (srcSteps != null && srcSteps.isNotEmpty()) {
            uploaderStep.orderNumber = srcSteps[0].orderNumber.toInt().coerceAtLeast(1)
            uploaderStep.actions.addAll(srcSteps[0].actions)
        } else {
            uploaderStep.orderNumber = 1
            uploaderStep.actions.add(Companion.uploadAction())
        }
        this.flowConfig.steps.add(uploaderStep)

        if (!this.wasSingleStep) {
            return
        }

        // reviewer
        val stepLen = srcSteps?.size ?: 0
        Log.d("FileRequestViewModel", "generateSteps: stepLen=$stepLen")
        // The reviewer reuses the source's second step when there is one; otherwise it gets a new
        // step ordered right after the uploader, so uploader order 1 gives reviewer order 2.
        val reviewerStep = buildStepForReviewer2(
            if (stepLen > 1) srcSteps!![1] else null,
            uploaderStep.orderNumber + 1
        )
        this.flowConfig.steps.add(reviewerStep)
    }

    override fun retrieveDataFromTemplate(template: Transaction) {
        super.retrieveDataFromTemplate(template)
        // A template with two or more steps sets wasSingleStep to true, so prepareAction keeps a
        // reviewer step; a one-step template drops it.
        wasSingleStep = template.steps.size > 1
    }

    /**
     * With fewer than two assignees the current user becomes the reviewer and an entry for that
     * user is appended, so a list holding only the uploader reaches size 2. An existing step's
     * order is raised to at least 2 and its actions are kept; a new step gets the reopen action,
     * then the confirm action.
     */
    private fun buildStepForReviewer2(existingStep: TransactionStep?, orderIndex: Int): ApprovalStepData {
        Log.d(
            "FileRequestViewModel",
            "buildStepForReviewer: existingStep=$existingStep, newStepOrder=$orderIndex"
        )
        val reviewerStep = ApprovalStepData()
        if (assignees.size > 1) {
            reviewerStep.assignee = assignees[1].user
        } else {
            val user = tempBinder.currentUser
            reviewerStep.assignee = user
            assignees.add(Assignee(null, convertToWorkflowRole(user)))
        }
        reviewerStep.stepNumber = 0
        if (existingStep != null) {
            reviewerStep.orderNumber = existingStep.orderNumber.toInt().coerceAtLeast(2)
            reviewerStep.actions.addAll(existingStep.actions)
        } else {
            reviewerStep.orderNumber = orderIndex
            reviewerStep.actions.add(Companion.reopenAction())
            reviewerStep.actions.add(Companion.confirmAction())
        }

        return reviewerStep
    }

    /**
     * Files already on the server are linked now; local files wait in localFileList until
     * onItemsAdded2 reports them as server files.
     */
    override fun onFileAttached(file: BinderFile) {
        Log.d("FileRequestViewModel", "doActionAfterUploadFileSuccess file.isServerFile = {}", file.isServerFile)
        if (file.isServerFile) {
            addAttachmentTo(file)
        } else {
            localFileList.add(file)
            Log.d("FileRequestViewModel", "doActionAfterUploadFileSuccess localFileList = {}", localFileList)
        }
    }

    /**
     * Set once the folder listener is registered, so subscribeTransactionBinderFileUpdate
     * registers at most once per view model.
     */
    private var isSubscribed = false
    private val localFileList: MutableList<BinderFile> = mutableListOf()

    override fun onItemsAdded2(items: List<BinderFile>?) {
        Log.d("FileRequestViewModel", "onBinderFilesUpdated: files = {}", items)
        super.onItemsAdded2(items)

        if (items != null) {
            for (file in items) {
                Log.d("FileRequestViewModel", "onBinderFilesUpdated: f.isServerFile = {}", file.isServerFile)
                Log.d("FileRequestViewModel", "onBinderFilesUpdated localFileList = {}", localFileList)
                // Matching relies on BinderFile equality between the held local file and the
                // reported one; the match is removed from the list before linking, so it is linked
                // only once.
                if (file.isServerFile && localFileList.contains(file)) {
                    localFileList.remove(file)
                    addAttachmentTo(file)
                }
            }
        }
    }

    /**
     * Does nothing while transaction is null.
     */
    private fun addAttachmentTo(serverFile: BinderFile) {
        Log.d("FileRequestViewModel", "addAttachmentTo: serverFile = {}", serverFile)
        if (transaction != null) {
            val controller = TransactionListInteractor()
            controller.setBinder(tempBinder)
            // On success the first returned bundle's reference files replace serverFile in
            // uploadedFiles, a Page being stored as its file, and the first reference's parent
            // folder is watched for updates. Errors are only logged, leaving uploadedFiles
            // unchanged.
            controller.fetchFeeds(binder, transaction!!, serverFile, object : ResultCallback<List<Binder2>> {
                override fun onSuccess(response: List<Binder2>) {
                    Log.d("FileRequestViewModel", "addAttachmentTo: success")
                    if (response.isNotEmpty()) {
                        val binder = response[0]
                        val oldRefs = binder.listReferenceFiles()
                        if (oldRefs.isNotEmpty()) {
                            for (ref in oldRefs) {
                                for (uuid in uploadedFiles.keys) {
                                    if (uploadedFiles[uuid] == serverFile) {
                                        uploadedFiles[uuid] = if (ref is Page) ref.file else ref as BinderFile
                                    }
                                }
                            }

                            when (val ref = oldRefs[0]) {
                                is BinderFile -> {
                                    subscribeTransactionBinderFileUpdate(ref.parent)
                                }

                                is Page -> {
                                    subscribeTransactionBinderFileUpdate(ref.file.parent)
                                }
                            }
                        }
                    }
                }

                override fun onError3(errorCode: Int, message: String?) {
                    Log.e("FileRequestViewModel", "addAttachmentTo: errorCode=$errorCode, message=$message")
                }
            })
        }
    }

    /**
     * Rebuilds attached-file state from the transaction's references: each BinderFile gets a
     * FileInfo carrying its file kind, is added to attachedFiles, mapped in uploadedFiles by uuid
     * and posted to fileAddedEvents. References that are not BinderFile are skipped.
     */
    fun restoreAttachments() {
        if (transaction != null) {
            val refs: List<Binder2> = transaction!!.references
            for (binder2 in refs) {
                val files = binder2.listReferenceFiles()
                for (uploadFile in files) {
                    if (uploadFile is BinderFile) {
                        var fileInfo: FileInfo? = null
                        val page = uploadFile.page
                        // Pages of type 60 are rebuilt from their URL; all other files get a fresh
                        // FileInfo.
                        fileInfo = if (page != null && page.pageType == 60) {
                            FileInfo.fromPageUrl(page.url)
                        } else {
                            FileInfo.create()
                        }

                        fileInfo!!.fileKind = (uploadFile as BinderFile).fileKind
                        attachedFiles.add(fileInfo)
                        uploadedFiles[fileInfo.getUuid()] = uploadFile
                        fileAddedEvents.value = fileInfo
                    }
                }
            }
        }
    }

    /**
     * A file found in one of the transaction's reference bundles is deleted on the server first,
     * and its map entry and removal event follow only on success; a file in no bundle is removed
     * from the screen at once.
     */
    override fun removeAttachment(fileInfo: FileInfo?) {
        Log.d("FileRequestViewModel", "removeAttachment: fileInfo=$fileInfo")

        if (fileInfo != null) {
            val refsToDelete: MutableList<Binder2> = ArrayList()
            val file = uploadedFiles[fileInfo.uuid] as BinderFile?
            val refs: List<Binder2>? = transaction?.references
            if (refs != null) {
                // Only the first bundle that contains the file is deleted.
                val bundle = refs.firstOrNull { binder2 ->
                    binder2.listReferenceFiles().contains(file)
                }
                if (bundle != null) {
                    refsToDelete.add(bundle)
                }
            }

            if (refsToDelete.isNotEmpty()) {
                //remove files from transaction
                val controller = TransactionListInteractor()
                controller.setBinder(binder)
                controller.deleteAttachments(
                    transaction!!, refsToDelete,
                    object : ResultCallback<Void?> {
                        override fun onSuccess(o: Void?) {
                            Log.d("FileRequestViewModel", "removeAttachment: success")
                            uploadedFiles.remove(fileInfo.uuid)
                            fileRemovedEvents.value = fileInfo
                        }

                        override fun onError3(errorCode: Int, message: String?) {
                            Log.e("FileRequestViewModel", "removeAttachment: errorCode=$errorCode, message=$message")
                        }
                    })
            } else {
                fileRemovedEvents.value = fileInfo
            }

            // The failure record is dropped right away, whether or not a server delete is still
            // pending.
            val exception = failedFiles.remove(fileInfo.uuid)
        }
    }

    /** The request's commit status, as its upload screen watches it. */
    val actionState get() = actionStatus

    /** The request takes no more files than the plan allows. */
    val isUploadLimitReached: Boolean get() = isFileLimitReached()

    /**
     * Commits the first action of the first step and moves actionStatus through COMMITTING to
     * COMMITTED, to FLOW_STEP_INVALID_STATUS for error code 409, or to FAILED otherwise. Does
     * nothing while transaction is null.
     */
    fun submitStep() {
        if (transaction != null) {
            val step = transaction!!.steps[0]
            val action = step.actions[0]
            val presenterState = TransactionSession()
            presenterState.setup(this.transaction, null)

            actionStatus.value = CommitStatus.COMMITTING
            presenterState.commitStep(step, action, 20, null,
                object : ResultCallback<Void?> {
                    override fun onSuccess(unused: Void?) {
                        Log.i("FileRequestViewModel", "submitStep onCompleted")
                        actionStatus.value = CommitStatus.COMMITTED
                    }

                    override fun onError3(errorCode: Int, message: String) {
                        Log.i("FileRequestViewModel", "submitStep onError message = $message")
                        if (errorCode == 409) {
                            actionStatus.value = CommitStatus.FLOW_STEP_INVALID_STATUS
                        } else {
                            actionStatus.value = CommitStatus.FAILED
                        }
                    }
                })
            // Runs right after the commit is started, not from its callback, so it does not wait
            // for the commit result.
            TransactionPresenter.sendRequestToCallbackUrl(transaction!!, step, action)
        }
    }

    /**
     * Only the first call with a non-null binder registers a listener; later calls do nothing,
     * even for a different folder.
     */
    fun subscribeTransactionBinderFileUpdate(folder: Attachment) {
        Log.d("FileRequestViewModel", "subscribeTransactionBinderFileUpdate isSubscribed = {}", isSubscribed)
        val binder2 = binder
        if (!isSubscribed && binder2 != null) {
            val fileManager = BinderFileManager()
            fileManager.showAttachments(binder2, object : BinderFileInteractor.StateListener {
                override fun onStart() {}
                override fun onJoined(list: MutableList<Attachment>) {}
                override fun onOpened(attachment: Attachment?) {}
                override fun onLeft(list: MutableList<Attachment>) {}
                override fun onUpdated(list: MutableList<Attachment>) {}
                override fun onMembersUpdated(list: MutableList<Page>) {}
                override fun onMembersAdded(list: MutableList<Page>) {}
                override fun onMembersRemoved(list: MutableList<Page>) {}
                // For each updated file, the first uploaded entry with the same id and a matching
                // attachedFiles uuid is posted to fileUpdatedEvents, and the return ends the whole
                // callback, so at most one event is posted per update batch.
                override fun onItemsUpdated(files: MutableList<BinderFile>?) {
                    if (files != null) {
                        for (file in files) {
                            for (uuid in uploadedFiles.keys) {
                                val serverFile = uploadedFiles[uuid]
                                if (TextUtils.equals(file.id, serverFile?.id)) {
                                    val fileInfo =
                                        attachedFiles.firstOrNull { TextUtils.equals(it.uuid, uuid) }
                                    if (fileInfo != null) {
                                        Log.d(
                                            "FileRequestViewModel",
                                            "onBinderFilesUpdated: file=$file"
                                        )
                                        fileUpdatedEvents.value = fileInfo
                                        return
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onItemsAdded2(list: MutableList<BinderFile>?) {}
                override fun onItemsRemoved2(list: MutableList<BinderFile>?) {}
            }, null)
            fileManager.listItems(folder, null)
            isSubscribed = true
            Log.d("FileRequestViewModel", "subscribeTransactionBinderFileUpdate  222 isSubscribed = {}", isSubscribed)
        }
    }

    // Default actions for the generated uploader and reviewer steps
    companion object {
        fun uploadAction(): ApprovalAction {
            return ApprovalAction(
                "Button1",
                "branding",
                "Upload Files",
                "this is payload field",
                "Uploaded",
                false,
                false,
                false,
                "ACTION_TYPE_UPLOAD"
            )
        }

        fun confirmAction(): ApprovalAction {
            return ApprovalAction(
                "Button2",
                "branding",
                "Confirm",
                "this is payload field",
                "Confirmed",
                false,
                false,
                false,
                "ACTION_TYPE_CONFIRM"
            )
        }

        /**
         * Shares the id Button1 with uploadAction but uses the normal style instead of branding;
         * each call returns a new ApprovalAction.
         */
        fun reopenAction(): ApprovalAction {
            return ApprovalAction(
                "Button1",
                "normal",
                "Reopen",
                "this is payload field",
                "reopened",
                false,
                false,
                false,
                "ACTION_TYPE_REOPEN"
            )
        }
    }
}
