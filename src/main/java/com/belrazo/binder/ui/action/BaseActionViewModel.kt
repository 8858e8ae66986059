/*
 * Creates and edits a transaction-based action in a binder. It first loads editor state (action
 * data, assignees and attachments) from one of three sources: an existing transaction, a mocked
 * flow-step transaction, or a content-library template. Templates and mocked transactions are
 * first copied or located, and the result is kept in tempAction, which later edits, attachment
 * removal and change detection read. Commits run as chains of interactor callbacks: attachments
 * are synced, pending tasks run, the object may be reset, and then only the changed fields are
 * sent, together with a step and step-group JSON request built by fillObjStepsRequest. The
 * reminder and an optional reopen follow. Outcomes are reported through the inherited commit flag
 * (COMMITTED or FAILED) and error events, and subclasses customise step actions, custom data,
 * step-change detection and reminder support through the open hooks at the end.
 */
package com.belrazo.binder.ui.action

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import app.action.Assignee
import df.AssigneeOption
import df.AssigneeOrder
import app.model.Binder
import app.model.BinderFile
import app.model.BinderReference
import app.model.BinderResource
import app.model.Transaction
import app.model.User
import app.meet.BinderInteractor
import app.meet.BinderInteractorImpl
import app.meet.BinderObjectLoader
import app.meet.BinderTransaction
import app.meet.BinderTransactionImpl
import app.meet.ResultCallback
import app.meet.TransactionListInteractor
import app.meet.TransactionOperations
import app.flow2.ApprovalStepData
import app.flow2.FileInfo
import app.flow2.FlowStepTemplate
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import event.ActionEvent
import app.action.ActionObjectSubscriber
import app.util.DateUtils
import app.util.TemplateUtils
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Relies on state inherited from ActionViewModel (getActionData, getAssignees, getAttachments, the
 * commit flag, load state and error events), which every flow below reads and writes; subclasses
 * must implement prepareAction.
 */
abstract class BaseActionViewModel :
    ActionViewModel<Transaction>() {

    /**
     * Returned by getActionTemplate as the step given to newly added assignees; nothing in this
     * class assigns it, so it stays null unless getActionTemplate is overridden.
     */
    private var stepTemplate: ApprovalStepData? = null

    /** The content-library template the action is made from, or null for a blank one. */
    @get:JvmName("templateTransaction")
    val actionTemplate: Transaction?
        get() = getContentLibraryTemplate()

    // The temp copy (in the target binder) of the template or flow step transaction being edited.
    private var tempAction: Transaction? = null

    /**
     * Called from findTransactionObject with the transaction found in the loaded binder, and from
     * createFromActionTemplate with the template copy made in the target binder.
     */
    private fun setTempBinder(transaction: Transaction?) {
        tempAction = transaction
    }

    /**
     * Maps the inherited commit hooks onto this class's operations: a full commit creates a new
     * action, a new-workflow commit edits the existing one, a pending step is created as a flow
     * step, and source-item creation loads the editor.
     */
    override fun commitAll() = createAction()

    override fun commitNewWorkflow() = editAction()

    override fun commitPendingStep() = createActionAsFlowStep()

    override fun createSourceItem() = createFromActionTemplate()

    /**
     * Fills the shared editor state from act: template fields first, then assignees (the list is
     * cleared before refilling), signing order, assignee options and dates. It then runs data with
     * act and posts SUCCESS last, so anything the callback adds, such as attachments, is already
     * in place when SUCCESS is posted.
     */
    private fun readData(act: Transaction, data: (Transaction) -> Unit) {
        retrieveDataFromTemplate(act)

        // read roles and assignees
        getAssignees().clear()
        // For a mocked transaction, users come from act's steps but step ids, signing order and
        // assignee options come from tempAction, paired by index. For example, users [u1, u2] with
        // tempAction steps [s1, s2, s3] give (s1, u1) and (s2, u2); s3 gets no entry.
        if (act.isTemp) {
            val steps = act.steps
            val emails = ArrayList<User>()
            for (step in steps) {
                emails.add(step.assignee)
            }
            Log.d(TAG, "readData: read steps from temp board")
            val board = this.tempAction
            // With tempAction null, the assignee list stays empty and signing order and assignee
            // options keep whatever values they already had.
            if (null != board) {
                if (null != board.steps) {
                    for ((i, binderStep) in board.steps.withIndex()) {
                        if (i < emails.size) {
                            getAssignees().add(
                                Assignee(
                                    binderStep.id,
                                    convertToWorkflowRole(emails[i])
                                )
                            )
                        }
                    }
                }

                // to get signing order
                getActionData().signingOrder = signingOrderFor(board)
                getActionData().assigneeOptions = assigneeOptionsFor(board)
            }
        } else {
            // A live transaction pairs each step's own id with its own assignee, one entry per
            // step in step order.
            for (step in act.steps) {
                getAssignees().add(
                    Assignee(
                        step.id,
                        convertToWorkflowRole(step.assignee)
                    )
                )
            }

            // to get signing order
            getActionData().signingOrder = signingOrderFor(act)
            getActionData().assigneeOptions = assigneeOptionsFor(act)
        }

        // read dates
        getActionData().dueTimeFrame = act.dueTimeFrame
        getActionData().dueDate = act.dueDate
        getActionData().reminderTime = act.reminderTime

        Log.d(TAG, "readData: actionData=" + getActionData())
        data.invoke(act)
        getLoadState().postValue(LoadState.SUCCESS)
    }

    /**
     * Removes file from the local attachment map only if the BinderFile stored under its key is
     * one of act's current BinderFile attachments. Returns false otherwise, so that
     * removeAttachment falls back to the inherited removal.
     */
    private fun removeAttachmentFromLocal(
        file: FileInfo?,
        act: Transaction
    ): Boolean {
        val attachments = ArrayList<BinderFile>()
        for (binderFile in act.references) {
            for (obj in binderFile.files) {
                if (obj is BinderFile) {
                    attachments.add(obj)
                }
            }
        }

        // find the removed attachment in object's attachments
        val re = attachments.firstOrNull { f -> f == getAttachments()[file?.key] }
        if (re != null) {
            Log.d(
                TAG,
                "removeAttachmentFromExistingObject: remove " + file?.key + " from local"
            )
            // Cast to a mutable map so the entry can be removed in place; observers then receive
            // the removed file through the attachment-removed events.
            @Suppress("UNCHECKED_CAST")
            (getAttachments() as MutableMap<String?, BinderFile>).remove(file?.key)
            getAttachmentRemovedEvents().postValue(file)
            return true
        }
        return false
    }

    /**
     * Deletes every reference of type 0 created by newUser in a single deleteAttachments call with
     * no callback, so nothing waits on its result. updateBaseObject passes the transaction's
     * current first-step assignee here.
     */
    private fun removeUploaderFiles(
        transaction: Transaction, newUser: User,
        container: BinderTransaction
    ) {
        // delete the reference that upload by new uploader
        val delList = ArrayList<BinderReference>()
        for (binderFile in transaction.references) {
            if (binderFile.type == 0 &&
                TextUtils.equals(binderFile.creator?.userId, newUser.userId)
            ) {
                delList.add(binderFile)
            }
        }
        // When no reference matches, no request is sent.
        if (delList.isNotEmpty()) {
            Log.d(TAG, "removeUploaderFiles: delete attachments uploaded by " + newUser.displayName)
            container.deleteAttachments(delList, null)
        }
    }

    /**
     * Sends the edited reminder time, then runs callback; when reminders are unsupported (the
     * default here) callback runs at once. On error the callback never runs, so the calling chain
     * stops with FAILED and an ActionCommitError.
     */
    private fun updateReminder(transaction: Transaction, callback: () -> Unit) {
        if (!isReminderSupported()) {
            callback.invoke()
        } else {
            val interactor = BinderTransactionImpl()
            interactor.init(transaction, null)
            interactor.setReminder(getActionData().reminderTime, object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    callback.invoke()
                }

                override fun onError(errorCode: Int, message: String?) {
                    getCommitFlag().postValue(CommitStatus.FAILED)
                    getErrorEvents().postValue(ActionCommitError(errorCode, message))
                }
            })
        }
    }

    /**
     * Commits edits to a live transaction b through container c; v is the optional last step
     * handed down to updateBaseObj, and editAction uses it to reopen and post COMMITTED. A deleted
     * action or a completed or declined one fails immediately with its own error. Status 30 only
     * reconciles a changed first assignee, and any other status syncs attachments first. The
     * non-failing branches all end in finishBaseObjectUpdate.
     */
    private fun updateBaseObject(b: Transaction, c: BinderTransaction, v: (() -> Unit)? = null) {
        if (b.isActionDeleted) {
            Log.d(TAG, "updateBaseObject: action deleted.")
            getCommitFlag().postValue(CommitStatus.FAILED)
            getErrorEvents().postValue(
                ActionCommitError(
                    404,
                    "Action was deleted"
                )
            )
        } else if (b.isCompletedOrDeclined) {
            Log.d(TAG, "updateBaseObject: action completed or declined.")
            getCommitFlag().postValue(CommitStatus.FAILED)
            getErrorEvents().postValue(
                ActionCommitError(
                    409,
                    "Unable to save changes"
                )
            )
        } else if (b.status == 30) {
            // Compares the first step's user id with the first non-null local assignee's id. For
            // example, steps [u1, u2] and local assignees [null, u3] compare u1 with u3; the
            // difference removes files uploaded by u1 before updating. Attachments are not synced
            // in this branch.
            val steps = b.steps
            val userIds = mutableListOf<String?>()
            for (step in steps) {
                val assignee = step.assignee
                userIds.add(assignee?.userId)
            }
            val assignees = ArrayList<User>()
            for (a in getAssignees()) {
                if (a.assignee != null) {
                    assignees.add(a.assignee!!)
                }
            }
            val newUserIds = mutableListOf<String?>()
            for (e in assignees.indices) {
                val a2 = assignees.get(e).userId
                newUserIds.add(a2)
            }

            if (userIds.isNotEmpty() && newUserIds.isNotEmpty()) {
                if (userIds.get(0) != newUserIds[0]) {
                    Log.d(TAG, "updateBaseObject: uploader has been changed.")
                    // Reads the first step's assignee, not the new one, so the files removed are
                    // those the current first assignee uploaded.
                    val uploadUser = b.steps[0].assignee
                    removeUploaderFiles(b, uploadUser!!, c)
                }
            }
            finishBaseObjectUpdate(b, c, v)
        } else {
            // check attachments
            Log.d(TAG, "updateBaseObject: checking attachments...")
            // Works on a copy of the local attachments: each server file with a local match is
            // removed from the copy, and each server file without one has its whole reference
            // deleted. Whatever is left in the copy is new and gets uploaded. For example, server
            // A, B and local B, C delete A's reference and upload C.
            val localAttachments = getAttachments().toMutableMap()
            for (ref in b.references) {
                for (obj in ref.files) {
                    val m = getAttachments().values.firstOrNull { f -> f == obj }
                    if (m == null) {
                        callDeleteAttachments(b, binder!!, listOf(ref), null)
                        Log.d(TAG, "updateBaseObject: one attachment deleted!")
                    } else {
                        localAttachments.values.removeIfCompatible { f -> f == m }
                    }
                }
            }

            // The update continues only after the uploads finish; when nothing is new it continues
            // at once.
            if (localAttachments.isNotEmpty()) {
                Log.d(TAG, "updateBaseObject: " + localAttachments.size + " attachments added!")
                val interactor = TransactionListInteractor()
                interactor.setBinder(getTargetBinder())
                callAddAttachments(interactor, binder!!, b, localAttachments.values.iterator()) {
                    finishBaseObjectUpdate(b, c, v)
                }
            } else {
                Log.d(TAG, "updateBaseObject: no new files added!")
                finishBaseObjectUpdate(b, c, v)
            }
        }
    }

    /**
     * Resets the transaction before its fields are updated, except at status 75, where callback
     * runs directly. A reset error posts FAILED and skips callback, so the field update never
     * happens.
     */
    private fun resetObject(
        transaction: Transaction,
        interactor: BinderTransaction,
        callback: (() -> Unit)?
    ) {
        if (transaction.status == 75) {
            callback?.invoke()
        } else {
            interactor.reset(object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    Log.d(TAG, "reset: success")
                    callback?.invoke()
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "reset: errorCode=$errorCode, message=$message")
                    getCommitFlag().postValue(CommitStatus.FAILED)
                    getErrorEvents().postValue(ActionCommitError(errorCode, message))
                }
            })
        }
    }

    /**
     * Keeps a fixed order: resetObject is passed to runPendingTasks as its continuation, and
     * updateBaseObj runs only from a successful reset.
     */
    private fun finishBaseObjectUpdate(
        act: Transaction,
        container: BinderTransaction,
        action: (() -> Unit)?
    ) {
        runPendingTasks {
            resetObject(act, container) {
                updateBaseObj(act, container, action)
            }
        }
    }

    /**
     * Sends only what changed: title and description go as null when equal, and the due date goes
     * as -1L when isSameDate holds. Custom data goes as null unless isCustomDataChanged is true.
     * Steps and step groups are written by fillObjStepsRequest when the container asks for them.
     * Success updates the reminder, then runs callback, or posts COMMITTED itself when callback is
     * null.
     */
    private fun updateBaseObj(
        transaction: Transaction,
        container: BinderTransaction,
        callback: (() -> Unit)?
    ) {
        val dueDateChanged = !DateUtils.isSameDate(getActionData().dueDate, transaction.dueDate)
        Log.d(TAG, "updateBaseObject: dueDateChanged=$dueDateChanged")
        container.update(
            if (!TextUtils.equals(getActionData().title, transaction.title)) getActionData().title else null,
            if (!TextUtils.equals(getActionData().description, transaction.description)) getActionData().description else null,
            if (dueDateChanged) getActionData().dueDate else -1L,
            if (isCustomDataChanged(transaction)) getCustomData() else null,
            { obj, steps, stepGroups -> fillObjStepsRequest(obj, steps, stepGroups) },
            true,
            false,
            object : ResultCallback<Boolean> {
                override fun onCompleted(response: Boolean) {
                    Log.d(TAG, "updateBaseObj: result=$response")
                    updateReminder(transaction) {
                        if (callback != null) {
                            callback.invoke()
                        } else {
                            getCommitFlag().postValue(CommitStatus.COMMITTED)
                        }
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateBaseObj: errorCode=$errorCode, message=$message")
                    getCommitFlag().postValue(CommitStatus.FAILED)
                    getErrorEvents().postValue(ActionCommitError(errorCode, message))
                }
            })
    }

    /**
     * Updates the editing object's flow step, sending flow-step changes only when
     * hasFlowStepChanges is true. editAction calls it with null title and description, 0L and an
     * empty FlowStepTemplate when only flow-step settings changed. Success posts ActionEvent(230)
     * on the default EventBus before COMMITTED.
     */
    private fun updateFlowStep(
        title: String?,
        description: String?,
        dueDate: Long,
        template: FlowStepTemplate
    ) {
        val interactor = BinderTransactionImpl()
        interactor.init(getEditingObject(), null)
        interactor.updateFlowStep(
            title,
            description,
            dueDate,
            if (hasFlowStepChanges()) getFlowStepChanges() else null,
            template,
            object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    Log.d(TAG, "updateFlowStep: ")
                    val event = ActionEvent(230)
                    EventBus.getDefault().post(event)
                    getCommitFlag().postValue(CommitStatus.COMMITTED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                    getCommitFlag().postValue(CommitStatus.FAILED)
                    getErrorEvents().postValue(ActionCommitError(errorCode, message))
                }
            })
    }

    /**
     * Commits edits to the working template copy (tempAction). Attachments are synced against the
     * target binder first, using the same copy-and-subtract rule as updateBaseObject.
     * commitTempBaseObject then sends only changed fields with the given status, and its result
     * goes to callback.
     */
    private fun updateTempBaseObject(
        template: Transaction,
        container: BinderTransaction,
        status: Int,
        callback: ResultCallback<Boolean>
    ) {
        Log.d(TAG, "updateTempBaseObject: status=$status")
        // Captured by commitTempBaseObject and passed to fillObjStepsRequest, so an attachment
        // change alone makes the step request report a change; the attachment sync below sets it
        // before commitTempBaseObject runs.
        var attachmentsChanged = false

        fun commitTempBaseObject() {
            // The old due date is the editing object's when one exists, otherwise the template's.
            // Unlike updateBaseObj, the due date is compared exactly with != rather than by date,
            // and -1L is sent when they are equal.
            val oldExpiryDate = if (getEditingObject() != null) {
                getEditingObject()!!.dueDate
            } else {
                template.dueDate
            }
            Log.d(TAG, "updateTempBaseObject: oldExpiryDate=$oldExpiryDate")
            container.updateTemp(
                if (!TextUtils.equals(getActionData().title, template.title)) getActionData().title else null,
                if (!TextUtils.equals(getActionData().description, template.description)) getActionData().description else null,
                if (getActionData().dueDate != oldExpiryDate) getActionData().dueDate else -1L,
                status,
                if (isCustomDataChanged(template)) getCustomData() else null,
                { obj, steps, stepGroups ->
                    fillObjStepsRequest(obj, steps, stepGroups, attachmentsChanged)
                },
                false,
                false,
                callback
            )
        }

        // check attachments
        Log.d(TAG, "updateTempBaseObject: checking attachments...")
        val localAttachments = getAttachments().toMutableMap()
        for (ref in template.references) {
            for (obj in ref.files) {
                val m = getAttachments().values.firstOrNull { f -> f == obj }
                if (m == null) {
                    callDeleteAttachments(template, getTargetBinder(), listOf(ref), null)
                    Log.d(TAG, "updateTempBaseObject: one attachment deleted!")
                    attachmentsChanged = true
                } else {
                    localAttachments.values.removeIfCompatible { f -> f == m }
                }
            }
        }

        if (localAttachments.isNotEmpty()) {
            Log.d(TAG, "updateTempBaseObject: attachments added!")
            attachmentsChanged = true
            val interactor = TransactionListInteractor()
            interactor.setBinder(getTargetBinder())
            callAddAttachments(interactor, getTargetBinder(), template, localAttachments.values.iterator()) {
                commitTempBaseObject()
            }
        } else {
            Log.d(TAG, "updateTempBaseObject: no new files added!")
            commitTempBaseObject()
        }
    }

    /**
     * Wraps the callback-based setResource in a suspend function. It resumes with true on success
     * and false on any error; the error code and message are dropped.
     */
    private suspend fun setResource(transaction: Transaction, resource: BinderResource): Boolean =
        suspendCoroutine { continuation ->
            val interactor = BinderTransactionImpl()
            interactor.init(transaction, null)
            interactor.setResource(resource, object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(false)
                }
            })
        }

    /**
     * Loading path for a mocked flow-step transaction: loads the binder named by its workflow
     * step, then hands off to findTransactionObject. A non-temp input posts SUCCESS without
     * loading anything, and a load error posts FAILURE.
     */
    private fun copyMockedTransactionToTempBinder(transaction: Transaction) {
        if (!transaction.isTemp) {
            Log.w(TAG, "copyMockedTransactionToTempBinder: must be mocked transaction object.")
            getLoadState().postValue(LoadState.SUCCESS)
            return
        }
        Log.d(TAG, "copyMockedTransactionToTempBinder: mocked transaction -> $transaction")
        val loader = BinderObjectLoader()
        loader.init(transaction.workflowStep.binderId)
        loader.load(null, object : ResultCallback<Binder> {
            override fun onCompleted(response: Binder) {
                findTransactionObject(loader, transaction, response)
            }

            override fun onError(errorCode: Int, message: String?) {
                getLoadState().postValue(LoadState.FAILURE)
            }
        })
    }

    /**
     * Finds the real transaction by the mocked one's sequence and stores it as tempAction before
     * the copy starts. It then copies it into the target binder with the mocked transaction's step
     * assignees. On success, readData runs on the mocked transaction (which pairs those assignees
     * with tempAction's step ids) and loads the mocked transaction's attachments. Either failure
     * posts FAILURE.
     */
    private fun findTransactionObject(
        loader: BinderObjectLoader,
        transaction: Transaction,
        binder: Binder
    ) {
        loader.findTransaction(transaction.sequence, object : ResultCallback<Transaction> {
            override fun onCompleted(response: Transaction) {
                Log.d(TAG, "findTransactionObject: copying to " + getTargetBinder().binderId + "...")
                setTempBinder(response)
                val interactor = TransactionListInteractor()
                interactor.setBinder(binder)
                val assignees = transaction.steps.map<Transaction.TransactionStep, User> { it.assignee }
                interactor.copyTo(response, getTargetBinder(), assignees, true, object : ResultCallback<Transaction> {
                    override fun onCompleted(response: Transaction?) {
                        readData(transaction) { loadAttachmentsFromObj(it) }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        getLoadState().postValue(LoadState.FAILURE)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                getLoadState().postValue(LoadState.FAILURE)
            }
        })
    }

    /**
     * Second stage of createAction: local attachments are added to the newly created transaction
     * in the target binder first, then copyTransactionTo runs; with no attachments the copy starts
     * at once.
     */
    private fun copyTransaction(interactor: TransactionOperations, transaction: Transaction?) {
        Log.d(TAG, "copyTransaction: ")
        if (getAttachments().isEmpty()) {
            copyTransactionTo(interactor, transaction)
        } else {
            val target = getTargetBinder()
            callAddAttachments(interactor, target, transaction!!, getAttachments().values.iterator()) {
                copyTransactionTo(interactor, transaction)
            }
        }
    }

    /**
     * Copies the created transaction into binder with the non-null local assignees in list order.
     * On success the copy's reminder is set and onActionCreated receives the copy; errors post
     * FAILED and an ActionCommitError.
     */
    private fun copyTransactionTo(interactor: TransactionOperations, transaction: Transaction?) {
        transaction!!
        val target = binder!!
        val assignees = getAssignees().filter { it.assignee != null }.map { it.assignee }
        interactor.copyTo(transaction, target, assignees, true, object : ResultCallback<Transaction> {
            override fun onCompleted(response: Transaction?) {
                Log.d(TAG, "copyTransactionTo: success")
                updateReminder(response!!) {
                    onActionCreated(response)
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                getCommitFlag().postValue(CommitStatus.FAILED)
                getErrorEvents().postValue(ActionCommitError(errorCode, message))
            }
        })
    }

    /**
     * True only when both lists are non-empty and their first user ids differ; null local
     * assignees are dropped first. For example, steps [u1, u2] and local [null, u2] compare u1
     * with u2, which gives true.
     */
    private fun firstAssigneeChanged(transaction: Transaction): Boolean {
        val userIds = transaction.steps.map { it.assignee?.userId }
        val newUserIds = getAssignees().filter { it.assignee != null }.map { it.assignee!!.userId }
        val result = userIds.isNotEmpty() && newUserIds.isNotEmpty() && userIds[0] != newUserIds[0]
        Log.d(TAG, "firstAssigneeChanged: result=$result")
        return result
    }

    /**
     * Only the first step group decides: completion type 10 maps to ANYONE, 20 to MAJORITY, and
     * any other value, or no group at all, maps to ALL.
     */
    private fun assigneeOptionsFor(transaction: Transaction): AssigneeOption {
        if (transaction.stepGroups.isNotEmpty()) {
            return when (transaction.stepGroups[0].completionType) {
                10 -> AssigneeOption.ANYONE
                20 -> AssigneeOption.MAJORITY
                else -> AssigneeOption.ALL
            }
        }
        return AssigneeOption.ALL
    }

    /**
     * Always false at status 30. Otherwise it applies the same copy-and-subtract comparison as
     * updateBaseObject without sending anything: any server file missing locally, or any local
     * file left unmatched, makes it true.
     */
    private fun attachmentsChanged(transaction: Transaction): Boolean {
        if (transaction.status == 30) {
            return false
        }
        var changed = false
        val localAttachments = getAttachments().toMutableMap()
        for (ref in transaction.references) {
            for (obj in ref.files) {
                val m = getAttachments().values.firstOrNull { f -> f == obj }
                if (m == null) {
                    Log.d(TAG, "attachmentsChanged: one attachment deleted!")
                    changed = true
                } else {
                    localAttachments.values.removeIfCompatible { f -> f == m }
                }
            }
        }
        if (localAttachments.isNotEmpty()) {
            Log.d(TAG, "attachmentsChanged: attachments added!")
            changed = true
        }
        return changed
    }

    /**
     * Compares every editable field with transaction and logs each difference. Title, description,
     * due date, steps, assignees, signing order, custom data and reminder only set the flag, while
     * the attachment and assignee-option checks can return early.
     */
    private fun contentChanged(transaction: Transaction): Boolean {
        var changed = false
        if (!TextUtils.equals(getActionData().title, transaction.title)) {
            Log.d(TAG, "contentChanged: title changed")
            changed = true
        }
        if (!TextUtils.equals(getActionData().description, transaction.description)) {
            Log.d(TAG, "contentChanged: description changed")
            changed = true
        }
        if (!DateUtils.isSameDate(getActionData().dueDate, transaction.dueDate)) {
            Log.d(TAG, "contentChanged: due date changed")
            changed = true
        }
        if (isStepsChanged(transaction)) {
            Log.d(TAG, "contentChanged: steps changed")
            changed = true
        }
        if (assigneeChanged(transaction)) {
            Log.d(TAG, "contentChanged: assignee changed")
            changed = true
        }
        if (signingOrderChanged(transaction)) {
            Log.d(TAG, "contentChanged: signing order changed")
            changed = true
        }
        if (isCustomDataChanged(transaction)) {
            Log.d(TAG, "contentChanged: custom data changed")
            changed = true
        }
        if (getActionData().reminderTime != transaction.reminderTime) {
            Log.d(TAG, "contentChanged: reminderTime changed")
            changed = true
        }
        // For a mocked transaction, these two checks look at tempAction and are skipped when it is
        // null; the attachment check only sets the flag.
        if (transaction.isTemp) {
            if (tempAction?.let { attachmentsChanged(it) } == true) {
                Log.d(TAG, "contentChanged: attachments changed")
                changed = true
            }
            if (tempAction?.let { assigneeOptionsChanged(it) } == true) {
                Log.d(TAG, "contentChanged: assignee options changed")
                return true
            }
        } else {
            if (attachmentsChanged(transaction)) {
                Log.d(TAG, "contentChanged: attachments changed")
                return true
            }
            if (assigneeOptionsChanged(transaction)) {
                Log.d(TAG, "contentChanged: assignee options changed")
                return true
            }
        }
        return changed
    }

    /**
     * PARALLEL only when every step shares a single order value and the transaction is marked
     * parallel. Steps with orders 100 and 200, or no steps at all, give SEQUENTIAL.
     */
    private fun signingOrderFor(transaction: Transaction): AssigneeOrder {
        val stepOrders = transaction.steps.distinctBy { it.order }
        Log.d(TAG, "signingOrder: stepOrders=$stepOrders")
        return if (stepOrders.size == 1 && transaction.isParallel) {
            AssigneeOrder.PARALLEL
        } else {
            AssigneeOrder.SEQUENTIAL
        }
    }

    /**
     * True when any step is completed; editAction then reopens after updating.
     */
    private fun hasFinishedSteps(transaction: Transaction): Boolean {
        Log.d(TAG, "hasFinishedSteps: ")
        return transaction.steps.firstOrNull { it.isCompleted } != null
    }

    /**
     * True when any non-null local assignee's user id is absent from the current steps. Removals
     * and reorders do not count: steps [u1, u2] with local [u2] give false, and local [u1, u3]
     * gives true.
     */
    private fun hasNewAddedAssignees(transaction: Transaction): Boolean {
        val userIds = transaction.steps.map { it.assignee?.userId }
        val newUserIds = getAssignees().filter { it.assignee != null }.map { it.assignee!!.userId }
        val result = newUserIds.any { !userIds.contains(it) }
        Log.d(TAG, "hasNewAddedAssignees: result=$result")
        return result
    }

    /**
     * Adds each BinderFile found in the transaction's references through addAttachment, skipping
     * other file types; existing local attachments are not cleared first.
     */
    private fun loadAttachmentsFromObj(transaction: Transaction) {
        Log.d(TAG, "loadAttachmentsFromObj: ")
        val attachments = ArrayList<BinderFile>()
        for (ref in transaction.references) {
            for (obj in ref.files) {
                if (obj is BinderFile) {
                    attachments.add(obj)
                }
            }
        }
        for (file in attachments) {
            addAttachment(file)
        }
    }

    /**
     * Copies title, description and reminder time into the action data. A due date of 0L leaves
     * the current due date untouched; otherwise template flows keep it as is and others convert it
     * with toLocalTime.
     */
    open fun retrieveDataFromTemplate(template: Transaction) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        getActionData().title = template.title
        getActionData().description = template.description
        if (template.dueDate != 0L) {
            getActionData().dueDate =
                if (isTemplateFlow()) template.dueDate else toLocalTime(template.dueDate)
        }
        getActionData().reminderTime = template.reminderTime
    }

    /**
     * With multi-assignee support, a signing-order change always reopens. Otherwise a sequential
     * transaction reopens only if its first assignee changed, and a parallel one only if an
     * assignee was added. Without multi-assignee support, any assignee change reopens.
     */
    open fun shouldReopen(transaction: Transaction): Boolean {
        if (isSupportMultiAssignees()) {
            if (signingOrderChanged(transaction)) {
                return true
            }
            if (signingOrderFor(transaction) == AssigneeOrder.SEQUENTIAL) {
                return firstAssigneeChanged(transaction)
            }
            return hasNewAddedAssignees(transaction)
        }
        return assigneeChanged(transaction)
    }

    /**
     * Always false without multi-assignee support. Otherwise it compares the chosen signing order
     * with the one derived from the steps, so choosing PARALLEL for steps ordered 100 and 200
     * gives true.
     */
    open fun signingOrderChanged(transaction: Transaction): Boolean {
        Log.d(TAG, "signingOrderChanged: isSupportMultiAssignees=" + isSupportMultiAssignees())
        var changed = false
        if (isSupportMultiAssignees()) {
            Log.d(
                TAG,
                "signingOrderChanged: stepOrders=" + signingOrderFor(transaction) +
                    ", new signing order: " + getActionData().signingOrder
            )
            if (getActionData().signingOrder != signingOrderFor(transaction)) {
                changed = true
            }
        }
        return changed
    }

    /**
     * Creates the action from the action data in the target binder. On success, pending tasks run,
     * then copyTransaction uploads attachments and copies the transaction into binder; errors post
     * FAILED and an ActionCommitError.
     */
    override fun createAction() {
        Log.d(TAG, "createAction: ")
        val interactor = TransactionListInteractor()
        interactor.setBinder(getTargetBinder())
        interactor.createTransaction(getActionData(), object : ResultCallback<Transaction> {
            override fun onCompleted(response: Transaction?) {
                Log.d(TAG, "createTransaction: success")
                runPendingTasks {
                    copyTransaction(interactor, response)
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                getCommitFlag().postValue(CommitStatus.FAILED)
                getErrorEvents().postValue(ActionCommitError(errorCode, message))
            }
        })
    }

    override fun createActionAsFlowStep() {
        // Waits for the binder and needs a non-empty view token; an empty token posts FAILED with
        // code 500. A successful addFlowStep marks the content-library template used and clears
        // processing, while a false result posts nothing here.
        fun addStep(transaction: Transaction) {
            viewModelScope.launch {
                awaitBinderReady()
                val viewToken = fetchViewToken()
                if (TextUtils.isEmpty(viewToken)) {
                    getCommitFlag().postValue(CommitStatus.FAILED)
                    getErrorEvents().postValue(ActionCommitError(500, "invalid view token"))
                    return@launch
                }
                if (addFlowStep(transaction, viewToken!!)) {
                    val template = getContentLibraryTemplate()
                    if (template != null) {
                        TemplateUtils.markUsed(template, null)
                    }
                    setProcessing(false)
                }
            }
        }

        Log.d(TAG, "createActionAsFlowStep: will be added around " + getAnchorPosition())
        val interactor = TransactionListInteractor()
        interactor.setBinder(getTargetBinder())
        // With a content-library template, the working copy in tempAction is updated with status
        // 10 and then added as a flow step. A successful update's Boolean response is ignored
        // here.
        if (getContentLibraryTemplate() != null) {
            Log.d(TAG, "createActionAsFlowStep: create from content library")
            val template = tempAction
            if (template != null) {
                val container = BinderTransactionImpl()
                container.init(template, null)
                updateTempBaseObject(template, container, 10, object : ResultCallback<Boolean> {
                    override fun onCompleted(response: Boolean?) {
                        Log.d(TAG, "updateTempBaseObject: success")
                        runPendingTasks()
                        addStep(template)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "updateTempBaseObject: errorCode=$errorCode, message=$message")
                        getCommitFlag().postValue(CommitStatus.FAILED)
                        getErrorEvents().postValue(ActionCommitError(errorCode, message))
                    }
                })
            }
            // Without a working copy, nothing is committed and no status is posted; only a warning
            // is logged.
            if (tempAction == null) {
                Log.w(TAG, "createActionAsFlowStep: template is not ready.")
            }
        } else {
            Log.d(TAG, "createActionAsFlowStep: create new")
            // Without a template, a new flow-step transaction is created from the action data and
            // added after the same binder wait and token check; no template is marked used.
            interactor.createFlowStepTransaction(getActionData(), true, object : ResultCallback<Transaction> {
                override fun onCompleted(response: Transaction) {
                    Log.d(TAG, "createTransaction: success")
                    viewModelScope.launch {
                        awaitBinderReady()
                        val viewToken = fetchViewToken()
                        if (TextUtils.isEmpty(viewToken)) {
                            getCommitFlag().postValue(CommitStatus.FAILED)
                            getErrorEvents().postValue(ActionCommitError(500, "invalid view token"))
                            return@launch
                        }
                        if (addFlowStep(response, viewToken!!)) {
                            setProcessing(false)
                        }
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "createTransaction: errorCode=$errorCode, message=$message")
                    getCommitFlag().postValue(CommitStatus.FAILED)
                    getErrorEvents().postValue(ActionCommitError(errorCode, message))
                }
            })
        }
    }

    /**
     * Loads the editor. With an editing object it subscribes to it, then loads via the temp binder
     * copy for mocked transactions or reads it directly otherwise. With only a template, it loads
     * the template's binder and copies the template into the target binder. With neither, nothing
     * happens and no load state is posted.
     */
    override fun createFromActionTemplate() {
        Log.d(TAG, "createFromActionTemplate: ")
        val transaction = getEditingObject()
        if (transaction != null) {
            getLoadState().postValue(LoadState.INIT)
            setObjectSubscriber(ActionObjectSubscriber())
            val subscriber = getObjectSubscriber()!!
            subscriber.subscribe(transaction)
            if (transaction.isTemp) {
                Log.d(TAG, "createFromActionTemplate: editing mock transaction object...")
                copyMockedTransactionToTempBinder(transaction)
            } else {
                Log.d(TAG, "createFromActionTemplate: editing transaction object...")
                readData(transaction) { loadAttachmentsFromObj(it) }
            }
            return
        }
        // This path calls retrieveDataFromTemplate only, not readData, so assignees, signing order
        // and assignee options are not filled here.
        val template = getContentLibraryTemplate()
        if (template != null) {
            getLoadState().postValue(LoadState.INIT)
            setBinderInteractor(BinderInteractorImpl())
            val binderInteractor = getBinderInteractor()!!
            binderInteractor.setCallback(object : BinderInteractor.Callback {
                override fun onBinderLoadSuccess(fromCache: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess: ")
                    retrieveDataFromTemplate(template)
                    val interactor = TransactionListInteractor()
                    interactor.setBinder(getBinderInteractor()?.binder)
                    // The copy made in the target binder becomes tempAction, and its attachments
                    // are loaded before SUCCESS is posted.
                    interactor.copyFromTemplate(template, getTargetBinder(), true, object : ResultCallback<Transaction> {
                        override fun onCompleted(response: Transaction) {
                            setTempBinder(response)
                            loadAttachmentsFromObj(response)
                            getLoadState().postValue(LoadState.SUCCESS)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            getLoadState().postValue(LoadState.FAILURE)
                        }
                    })
                }

                override fun onBinderLoadFailed(errorCode: Int, message: String?) {
                    getLoadState().postValue(LoadState.FAILURE)
                }
            })
            val loader = getBinderInteractor()!!
            // The template copy starts only from onBinderLoadSuccess, because copyFromTemplate
            // uses the binder held by this interactor.
            loader.loadBinder(template.binderId, null)
        }
    }

    /**
     * Commits edits to the editing object, which must be non-null. Unchanged content either saves
     * only flow-step changes or posts COMMITTED. A mocked flow step is updated through its
     * now-real base transaction when there is one, otherwise through tempAction. A live
     * transaction goes through updateBaseObject and may be reopened afterwards.
     */
    override fun editAction() {
        Log.d(TAG, "editAction: ")
        val transaction = getEditingObject()!!
        if (!contentChanged(transaction)) {
            if (hasFlowStepChanges()) {
                updateFlowStep(null, null, 0L, FlowStepTemplate())
            } else {
                Log.w(TAG, "editAction: no content changed!")
                getCommitFlag().postValue(CommitStatus.COMMITTED)
            }
            return
        }
        val container = BinderTransactionImpl()
        container.init(getEditingObject(), null)
        // A not-yet-started step whose workflow step's base object is already a real transaction
        // is edited through that base transaction instead. The due date is converted with
        // toLocalTime, and the reminder time is replaced by the base transaction's before
        // updating.
        if (transaction.isTemp) {
            Log.d(TAG, "editAction: editing not-started flow step...")
            val workflowStep = transaction.workflowStep
            if (workflowStep != null) {
                val baseObject = workflowStep.baseObject
                if (baseObject != null && !baseObject.isTemp) {
                    val baseTransaction = workflowStep.baseObject as? Transaction
                    if (baseTransaction != null) {
                        Log.d(TAG, "editAction: base object became in-progress.")
                        getActionData().dueDate = toLocalTime(getActionData().dueDate)
                        getActionData().reminderTime = baseTransaction.reminderTime
                        val baseContainer = BinderTransactionImpl()
                        baseContainer.init(baseTransaction, null)
                        if (hasFinishedSteps(baseTransaction)) {
                            Log.d(TAG, "editAction: editing finished step...")
                            updateBaseObject(baseTransaction, baseContainer) {
                                baseContainer.reopen(baseTransaction, null)
                                getCommitFlag().postValue(CommitStatus.COMMITTED)
                            }
                        } else {
                            Log.d(TAG, "editAction: no finished step.")
                            // No callback is passed, so updateBaseObj posts COMMITTED itself and
                            // no reopen happens.
                            updateBaseObject(baseTransaction, baseContainer)
                        }
                        return
                    }
                }
            }
            Log.d(TAG, "editAction: actionTemplateCopy=" + tempAction.toString())
            val template = tempAction
            if (template != null) {
                val templateContainer = BinderTransactionImpl()
                templateContainer.init(template, null)
                // Status 0 is passed here. A true response clears processing and adds the step
                // again, posting COMMITTED only with a non-empty view token and a successful
                // addFlowStep; unlike createActionAsFlowStep, there is no awaitBinderReady. A
                // false response posts COMMITTED without adding. With tempAction null, nothing is
                // posted.
                updateTempBaseObject(template, templateContainer, 0, object : ResultCallback<Boolean> {
                    override fun onCompleted(response: Boolean?) {
                        Log.d(TAG, "updateTempBaseObject: changed=$response")
                        if (response == true) {
                            setProcessing(false)
                            viewModelScope.launch {
                                val viewToken = fetchViewToken()
                                if (!TextUtils.isEmpty(viewToken) && addFlowStep(template, viewToken!!)) {
                                    getCommitFlag().postValue(CommitStatus.COMMITTED)
                                } else {
                                    getCommitFlag().postValue(CommitStatus.FAILED)
                                }
                            }
                        } else {
                            Log.d(TAG, "updateTempBaseObject: do nothing")
                            getCommitFlag().postValue(CommitStatus.COMMITTED)
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "updateTempBaseObject: errorCode=$errorCode, message=$message")
                        getCommitFlag().postValue(CommitStatus.FAILED)
                        getErrorEvents().postValue(ActionCommitError(errorCode, message))
                    }
                })
            }
        } else {
            Log.d(TAG, "editAction: editing base object...")
            val baseContainer = BinderTransactionImpl()
            baseContainer.init(transaction, null)
            // Finished steps always reopen after the update. Otherwise shouldReopen is evaluated
            // before updateBaseObject starts, and the completion callback uses that value.
            if (hasFinishedSteps(transaction)) {
                Log.d(TAG, "editAction: editing finished step...")
                updateBaseObject(transaction, baseContainer) {
                    baseContainer.reopen(transaction, null)
                    getCommitFlag().postValue(CommitStatus.COMMITTED)
                }
            } else {
                val shouldReopen = shouldReopen(transaction)
                Log.d(TAG, "editAction: shouldReopen=$shouldReopen")
                updateBaseObject(transaction, container) {
                    if (shouldReopen) {
                        container.reopen(transaction, null)
                    }
                    getCommitFlag().postValue(CommitStatus.COMMITTED)
                }
            }
        }
    }

    /**
     * False at status 75. Otherwise it compares the ordered lists of user ids, with null local
     * assignees dropped, so a reorder counts: [u1, u2] against [u2, u1] gives true.
     */
    open fun assigneeChanged(transaction: Transaction): Boolean {
        Log.d(TAG, "assigneeChanged: isSupportMultiAssignees=" + isSupportMultiAssignees())
        if (transaction.status == 75) {
            return false
        }
        val userIds = transaction.steps.map { it.assignee?.userId }
        val newUserIds = getAssignees().filter { it.assignee != null }.map { it.assignee!!.userId }
        return userIds != newUserIds
    }

    /**
     * With multi-assignee support, true when any step group's completion type differs from
     * completionTypeOf(this); always false without it.
     */
    open fun assigneeOptionsChanged(transaction: Transaction): Boolean {
        if (isSupportMultiAssignees()) {
            for (stepGroup in transaction.stepGroups) {
                if (stepGroup.completionType != completionTypeOf(this)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * While editing, first tries to drop the file from the local map if it belongs to the edited
     * object (tempAction for mocked transactions). Only when that fails does it use the inherited
     * removal.
     */
    override fun removeAttachment(file: FileInfo?) {
        if (getEditingObject() != null) {
            val removed = if (getEditingObject()!!.isTemp) {
                removeAttachmentFromLocal(file, tempAction!!)
            } else {
                removeAttachmentFromLocal(file, getEditingObject()!!)
            }
            if (removed) {
                Log.d(TAG, "removeAttachment: attachment is removed!")
                return
            }
        }
        super.removeAttachment(file)
    }

    /**
     * Fills the steps and stepGroups arrays for a container update and returns whether anything
     * was written, or attachmentsChanged. In multi-assignee mode it rewrites the step group, then
     * emits one entry per local assignee when anything relevant changed. In single mode it sends
     * at most one entry for the first step.
     */
    open fun fillObjStepsRequest(
        transaction: Transaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean = false
    ): Boolean {
        Log.d(
            TAG,
            "fillObjStepsRequest: attachmentsChanged=$attachmentsChanged, isSupportMultiAssignees=" +
                isSupportMultiAssignees()
        )
        val isFlowStep = getEditingObject()?.workflowStep != null
        Log.d(TAG, "fillObjStepsRequest: isFlowStep=$isFlowStep")
        var groupId = ""
        var changed: Boolean
        if (isSupportMultiAssignees()) {
            // For a template, every template step with no local assignee carrying its id is sent
            // as deleted.
            if (transaction.isTemplate) {
                if (transaction.steps?.isNotEmpty() == true) {
                    for (step in transaction.steps!!) {
                        val assignee = getAssignees().firstOrNull {
                            !TextUtils.isEmpty(it.stepId) && it.stepId == step.id
                        }
                        if (assignee == null) {
                            Log.d(TAG, "fillObjStepsRequest: remove $step from template")
                            val obj = JSONObject()
                            obj.put("step_id", step.id)
                            obj.put("is_deleted", true)
                            steps.put(obj)
                        }
                    }
                }
            }
            val isParallel = getActionData().signingOrder == AssigneeOrder.PARALLEL
            val stepGroup = if (transaction.stepGroups.isNotEmpty()) transaction.stepGroups[0] else null
            Log.d(TAG, "fillObjStepsRequest: isParallel=$isParallel, stepGroup=$stepGroup")
            val stepGroupChanged: Boolean
            // Sequential order deletes an existing group and leaves groupId empty. Parallel order
            // reuses the first group, updating its completion type only if it differs, or creates
            // a new group when none exists.
            if (!isParallel && stepGroup != null) {
                Log.d(TAG, "fillObjStepsRequest: deleting $stepGroup...")
                val obj = JSONObject()
                obj.put("step_group_id", stepGroup.groupId)
                obj.put("is_deleted", true)
                stepGroups.put(obj)
                stepGroupChanged = true
            } else if (!isParallel) {
                stepGroupChanged = false
            } else if (stepGroup != null) {
                if (stepGroup.completionType != completionTypeOf(this)) {
                    Log.d(TAG, "fillObjStepsRequest: update completion type")
                    val obj = JSONObject()
                    obj.put("step_group_id", stepGroup.groupId)
                    obj.put("completion_type", completionTypeOf(this))
                    stepGroups.put(obj)
                    stepGroupChanged = true
                } else {
                    Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                    stepGroupChanged = false
                }
                groupId = stepGroup.groupId
            } else {
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                val newStepGroup = createStepGroup(this, "Assignee Group")
                stepGroups.put(newStepGroup.json)
                groupId = newStepGroup.groupId
                stepGroupChanged = true
            }
            Log.d(TAG, "fillObjStepsRequest: groupId=$groupId, stepGroupChanged=$stepGroupChanged")
            changed = false
            // Steps are written only if the group changed, the assignees or other tracked settings
            // changed, or a new flow step is being placed at an anchor with no editing object.
            if (stepGroupChanged ||
                getEditingObject()?.let { assigneeChanged(it) } == true ||
                (getEditingObject() == null && getAnchorPosition() != null) ||
                isStepsChanged(transaction) ||
                signingOrderChanged(transaction) ||
                assigneeOptionsChanged(transaction)
            ) {
                for ((index, assignee) in getAssignees().withIndex()) {
                    // Parallel steps all get order 100; sequential ones get their position times
                    // 100, so three assignees give 100, 200 and 300.
                    val order = index + 1
                    val obj = JSONObject()
                    if (TextUtils.isEmpty(assignee.stepId)) {
                        Log.d(TAG, "fillObjStepsRequest: add new assignee")
                        val actions = JSONArray()
                        stepActionTemplate()?.actions?.let { list ->
                            for (action in list) {
                                actions.put(action.toJson())
                            }
                        }
                        obj.put("step_id", "new-step")
                        obj.put("order_number", if (isParallel) 100 else order * 100)
                        // A new entry without a user is skipped entirely, after its partly filled
                        // object is discarded.
                        if (assignee.assignee == null) {
                            Log.w(TAG, "fillObjStepsRequest: assignee at $index is invalid!")
                            continue
                        }
                        obj.put("assignee_user_id", assignee.assignee!!.userId)
                        obj.put("actions", actions.toString())
                        obj.put("step_group_id", groupId)
                    } else if (assignee.assignee != null) {
                        // An existing assignee whose step is no longer in the transaction is
                        // skipped; a step id without a user is sent as deleted.
                        val step = transaction.steps.firstOrNull { it.id == assignee.stepId }
                        if (step == null) {
                            Log.d(
                                TAG,
                                "fillObjStepsRequest: " + assignee.stepId + " is removed, ignored to update it."
                            )
                            continue
                        }
                        Log.d(TAG, "fillObjStepsRequest: update existing assignee")
                        obj.put("step_id", assignee.stepId)
                        obj.put("order_number", if (isParallel) 100 else order * 100)
                        obj.put("assignee_user_id", assignee.assignee!!.userId)
                        obj.put("step_group_id", groupId)
                        fillObjStepActionsRequest(transaction, obj)
                    } else {
                        Log.d(TAG, "fillObjStepsRequest: remove assignee")
                        obj.put("step_id", assignee.stepId)
                        obj.put("is_deleted", true)
                    }
                    steps.put(obj)
                    changed = true
                }
            }
        } else {
            val obj = JSONObject()
            // Single-assignee mode uses only the first local assignee and the first step. The old
            // assignee is read from the editing object, or empty when it has no steps.
            val user = if (getAssignees().size > 0) getAssignees()[0].assignee else null
            val step = if (transaction.steps != null && transaction.steps.isNotEmpty()) {
                transaction.steps[0]
            } else {
                null
            }
            val oldAssignee = if (getEditingObject()?.steps?.isNotEmpty() == true) {
                getEditingObject()!!.steps[0].assignee?.userId
            } else {
                ""
            }
            Log.d(TAG, "fillObjStepsRequest: old assignee -> $oldAssignee")
            var assigneeChanged = false
            try {
                obj.put("step_id", step?.id)
                // A different user id is always sent. The same user is still resent for a flow
                // step, but it counts as a change only when the transaction is a template.
                if (!TextUtils.equals(user?.userId, oldAssignee)) {
                    Log.d(TAG, "fillObjStepsRequest: assignee changed")
                    obj.put("assignee_user_id", user?.userId ?: groupId)
                    assigneeChanged = true
                } else if (isFlowStep) {
                    assigneeChanged = transaction.isTemplate
                    obj.put("assignee_user_id", user?.userId ?: groupId)
                } else {
                    assigneeChanged = false
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // fillObjStepActionsRequest is evaluated first, so it can add its fields even when the
            // assignee already changed; the entry is appended only if something changed.
            changed = fillObjStepActionsRequest(transaction, obj) || assigneeChanged
            if (changed) {
                steps.put(obj)
            }
        }
        Log.d(TAG, "fillObjStepsRequest: changed=$changed")
        return changed || attachmentsChanged
    }

    /**
     * Default creation handling: treats the new copy as committed.
     */
    open fun onActionCreated(transaction: Transaction?) {
        onCommitted(transaction)
    }

    /** The action is created (transaction, the copy in the conversation); posts COMMITTED. */
    open fun onCommitted(transaction: Transaction?) {
        getCommitFlag().postValue(CommitStatus.COMMITTED)
    }

    /** Sends the action: what the editor's send button runs. */
    open fun commitEnvelope() {
        commit()
    }

    /**
     * Delegates to stepsChanged, which is false by default, so only subclasses make step edits
     * count as changes.
     */
    open fun isStepsChanged(act: Transaction): Boolean {
        return stepsChanged(act)
    }

    open fun stepsChanged(transaction: Transaction): Boolean = false

    /**
     * Default false: custom data is never sent by updates unless a subclass reports a change.
     */
    open fun isCustomDataChanged(act: Transaction): Boolean {
        return false
    }

    /**
     * Default adds no step-action fields and reports no change; the single-assignee path relies on
     * its return value to decide whether to send the step.
     */
    @Throws(JSONException::class)
    open fun fillObjStepActionsRequest(act: Transaction, obj: JSONObject): Boolean {
        Log.d(TAG, "fillObjStepActionsRequest: ")
        return false
    }

    abstract fun prepareAction()

    /**
     * Source of the actions attached to newly added steps in fillObjStepsRequest; defaults to
     * getActionTemplate.
     */
    open fun stepActionTemplate(): ApprovalStepData? {
        return getActionTemplate()
    }

    /** The step a newly added assignee gets (its buttons); subclasses build it. */
    open fun getActionTemplate(): ApprovalStepData? = stepTemplate

    /**
     * Default false makes updateReminder skip the request and continue immediately.
     */
    open fun isReminderSupported(): Boolean {
        return false
    }

    companion object {
        /**
         * Shared tag for every log call in this class.
         */
        private val TAG: String? = "TransactionViewModel"
    }
}
