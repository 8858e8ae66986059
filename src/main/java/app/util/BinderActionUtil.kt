/*
 * Gathers the helpers that a binder's workflow and action screens share, in one object whose only
 * field is a log tag. Numeric step and transaction type codes become icons and names, either from
 * fixed resources or, for other codes, from a TransactionFormatter handler. Assignment and
 * permission checks combine session state, the app config and server queries made through
 * interactors, whose ResultCallback results are folded into a Boolean or passed on. Screen
 * launches put the step, binder id and position into a Bundle or Intent for the target screen. The
 * dialog helpers either take a DialogInterface.OnClickListener or wrap an optional () -> Unit that
 * runs when OK is pressed.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.service.docusign.DSActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.util.Log
import app.config.FeatureFlags
import app.config.R
import app.core.AppContext
import app.feed.action.ActionType
import app.feed.action.TransactionFormatter
import network.ApiService
import app.integration.api.JumioApi
import contentlibrary.ContentLibraryListFragment
import app.meet.BinderFileManager
import app.meet.BinderInteractor
import app.meet.BinderTodoListInteractor
import app.meet.OrgMemberManager
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.BinderMember
import app.model.BinderUpdate
import app.model.Document2
import app.model.Item
import app.model.Participant
import app.model.Room
import app.model.SignatureFile
import app.model.Task
import app.model.TodoListItem
import app.model.Transaction
import app.model.WorkflowRole
import app.model.WorkflowStep
import parcel.ParcelUtils
import app.contacts.ContactItem
import app.res.ResourceHelper
import milestone.StepEditFragment

object BinderActionUtil {
    private val TAG = "BinderActionUtil"

    /**
     * Maps a workflow step type code to its drawable, with 60 and 74 both showing the to-do icon.
     * Only code 73 looks at baseObject: it shows the Jumio icon when baseObject is a Transaction
     * whose subType equals "Jumio" exactly. A null or other object, or a subType of "jumio", falls
     * back to the default icon, as does any unlisted code.
     */
    @JvmStatic
    fun getBaseObjectIcon(type: Int, baseObject: Item?): Int {
        return when (type) {
            20 -> R.drawable.ic_action_form
            50 -> R.drawable.ic_action_esign
            60 -> R.drawable.ic_action_todo
            70 -> R.drawable.ic_action_docusign
            30 -> R.drawable.ic_action_file_request
            31 -> R.drawable.ic_action_meeting_request
            40 -> R.drawable.ic_action_approval
            41 -> R.drawable.ic_action_acknowledgement
            72 -> R.drawable.ic_action_launch_web_app
            73 -> if (baseObject is Transaction && baseObject.subType == "Jumio") R.drawable.ic_action_jumio else R.drawable.ic_action_default
            74 -> R.drawable.ic_action_todo
            else -> R.drawable.ic_action_default
        }
    }

    /**
     * Get the name to display for the type of a workflow step.
     * @param workflowStep the WorkflowStep
     * @param useAppName true to use the type name, false to use the display name of other step types
     * @return the type name of the step
     */
    @JvmStatic
    fun getStepTypeName(
        workflowStep: WorkflowStep,
        useAppName: Boolean = true
    ): String {
        // These are step type codes, not the transaction type codes of getTypeNameForType: 20 here
        // is Form, while there 20 is Acknowledgement, so the two functions can't be swapped for
        // the same number.
        return when (workflowStep.type) {
            20 -> ResourceHelper.getString(R.string.Form)
            50 -> ResourceHelper.getString(R.string.E_Sign)
            30 -> ResourceHelper.getString(R.string.File_Request)
            31 -> ResourceHelper.getString(R.string.Meeting_Request)
            60 -> ResourceHelper.getString(R.string.To_Do_)
            40 -> ResourceHelper.getString(R.string.Approval)
            41 -> ResourceHelper.getString(R.string.Acknowledgement)
            70 -> ResourceHelper.getString(R.string.DocuSign)
            72 -> ResourceHelper.getString(R.string.Launch_Web_App)
            74 -> ResourceHelper.getString(R.string.To_Do_)
            else -> {
                // Any other step type, 73 for example, is turned into an action type and then a
                // formatter factory. The handler is built for the step's transactionSubType and is
                // given the base object only if it is a Transaction, otherwise null.
                val factory = TransactionFormatter.factoryForAction(ActionType.fromStepType(workflowStep.type))
                val handler =
                    factory.createHandler(FeatureFlags.getApplication(), workflowStep.transactionSubType)
                val txn = workflowStep.baseObject as? Transaction
                // useAppName picks the handler's typeName, else its displayName; the fixed cases
                // above return the same string either way.
                if (useAppName) {
                    handler.withTxn(txn).typeName
                } else {
                    handler.withTxn(txn).displayName
                }
            }
        }
    }

    /**
     * Turns the result of a member picker into an assignee user id and reports it through
     * callback, first updating the picked user's binder permissions when needed.
     */
    @JvmStatic
    fun handleAssigneeResult(
        result: ActivityResult,
        binderId: String,
        callback: ResultCallback<String?>
    ) {
        // A result that is not RESULT_OK, or that has no data, returns without calling callback at
        // all.
        if (result.resultCode != Activity.RESULT_OK || result.data == null) return
        val intent = result.data
        // The picker returns a ContactItem under "contact" whose participant is the chosen user or
        // a WorkflowRole; the !! here and below expect both to be present when the result is OK.
        val contactItem =
            intent!!.getParcelableExtra<Parcelable>("contact") as ContactItem<*>?
        val assignee: Participant = contactItem!!.participant as Participant
        val userId = assignee.userId
        // is_board_member and is_team_board_member default to false when the picker leaves them
        // out.
        val addAsBM = intent.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember =
            intent.getBooleanExtra("is_team_board_member", false)
        // Update the selected user's permissions in the binder before reporting the user id
        if (assignee !is WorkflowRole && (!addAsBM || isTeamBoardMember)) {
            val binderObject = Room(binderId)
            // The same addAsBM value fills all three permission arguments. For example, addAsBM
            // false updates the user with false, false, false, while addAsBM true with
            // isTeamBoardMember true passes true, true, true.
            BinderInteractor(binderObject).updatePermissions(
                listOf(userId),
                addAsBM,
                addAsBM,
                addAsBM,
                object : ResultCallback<Void?> {
                    override fun onSuccess(data: Void?) {
                        callback.onSuccess(userId)
                    }

                    override fun onError(errorCode: Int, msg: String?) {
                        // For team board members a failed permission update still counts as
                        // success, so the id is reported anyway; everyone else gets the error code
                        // and message passed through.
                        if (isTeamBoardMember) {
                            Log.d(TAG, "onError: ignore invite failure, selectedAssigneeUserId={}", userId)
                            callback.onSuccess(userId)
                        } else {
                            callback.onError(errorCode, msg)
                        }
                    }
                }
            )
            // Without this return the user id would be reported by the line below as well as by
            // the permission callback.
            return
        }
        // Reached when the pick is a WorkflowRole, or when addAsBM is true without
        // isTeamBoardMember; then no permissions change and the id is reported at once.
        callback.onSuccess(userId)
    }

    /**
     * Checks three kinds of open items in turn: opened to-dos, signature documents, then
     * transactions. Each query's callback writes the captured found flag, and the flag is read as
     * soon as the call returns, so a later query is made only when the earlier ones left it false.
     * A failed query only logs and leaves found as it was.
     */
    private fun checkAssignedInBinder(binderObject: Room, userId: String): Boolean {
        var found = false
        val interactor = BinderTodoListInteractor()
        interactor.init(binderObject, null)
        interactor.retrieveOpenedTodos(
            object : ResultCallback<List<TodoListItem>> {
                override fun onSuccess(data: List<TodoListItem>) {
                    // Every opened to-do item is cast to Task; a match needs an uncompleted task
                    // whose assignee has this user id.
                    found = data.any { (it as Task).isTodoAssignedToUser(userId) }
                }

                override fun onError(errorCode: Int, msg: String?) {
                    Log.i(TAG, "retrieveOpenedTodoList failed, code=$errorCode, msg=$msg")
                }
            })
        if (found) {
            return true
        }
        val fileManager = BinderFileManager()
        fileManager.sendRequest(binderObject, null, null)
        fileManager.listAccounts(object : ResultCallback<List<Document2>> {
            override fun onSuccess(data: List<Document2>) {
                // A document counts when its status is 20 and some signee who has not submitted
                // has an actor with this user id; a signee without an actor never matches.
                found = data.any { it.status == 20 && it.signees.any { s -> !s.isSubmitted && s.actor?.userId.equals(userId) } }
            }

            override fun onError(errorCode: Int, msg: String?) {
                Log.i(TAG, "retrieveSignatureFiles failed, code=$errorCode, msg=$msg")
            }
        })
        if (found) {
            return true
        }
        val binderInteractor = BinderInteractor(binderObject)
        binderInteractor.retrieveTransactions2(object : ResultCallback<List<Transaction>> {
            override fun onSuccess(data: List<Transaction>) {
                found = data.any { it.isTransactionAssignedToUser(userId) }
            }

            override fun onError(errorCode: Int, msg: String?) {
                Log.i(TAG, "retrieveTransactions failed, code=$errorCode, msg=$msg")
            }
        })
        return found
    }

    /**
     * A finished transaction never counts, whatever its steps. An unfinished one counts when any
     * step that isn't deleted has an assignee with this user id.
     */
    private fun Transaction.isTransactionAssignedToUser(userId: String): Boolean {
        if (this.isFinished) {
            return false
        }
        return this.steps.any {
            !it.isDeleted && it.assignee.userId.equals(userId)
        }
    }

    /**
     * Only a file with status 20 counts, and then only through orderedSigneesToSign: one signee
     * who has not submitted and whose actor has this user id is enough.
     */
    private fun SignatureFile.isSignatureFileAssignedToUser(userId: String): Boolean {
        if (status != 20) {
            return false
        }
        return this.orderedSigneesToSign.any { !it.isSubmitted && it.actor?.userId.equals(userId) }
    }

    /**
     * Check if the user is assigned to an open action of the binder.
     * For user-type binders only the steps of the last workflow are checked.
     */
    @JvmStatic
    fun isUserInvolved(binderObject: Room, userId: String): Boolean {
        // The non-user-type path may query the server up to three times through
        // checkAssignedInBinder, while the user-type path reads only data already on the Room.
        if(binderObject.isUserType) {
            return isUserAssignedToAnyStep(binderObject, userId)
        }
        return checkAssignedInBinder(binderObject, userId)
    }

    /**
     * Uses only binder.lastWorkflow; a workflow whose status is not 10 answers false without
     * looking at its steps.
     */
    private fun isUserAssignedToAnyStep(binder: Room, userId: String): Boolean {
        val lastFlow = binder.lastWorkflow
        if (lastFlow.status != 10) {
            return false
        }
        return lastFlow.steps.any { step ->
            if (step.status < 10){
                step.assignees.any { it.userId.equals(userId) }
            } else {
                when (val baseObject = step.baseObject) {
                    is Task -> baseObject.isTodoAssignedToUser(userId)
                    is SignatureFile -> baseObject.isSignatureFileAssignedToUser(userId)
                    is Transaction -> baseObject.isTransactionAssignedToUser(userId)
                    else -> false
                }
            }
        }
    }

    /**
     * True only when the current user is the owner of a Transaction or Task, or the creator of a
     * SignatureFile; a null owner or creator, or any other Item kind, gives false.
     */
    @JvmStatic
    private fun Item.isInternalOwned(): Boolean {
        return when (this) {
            is Transaction -> this.owner?.isMyself == true
            is Task -> this.owner?.isMyself == true
            is SignatureFile -> this.creator?.isMyself == true
            else -> false
        }
    }

    /**
     * Decides whether userObject may be given a workflow action. When allowed it answers
     * onSuccess(true); otherwise it shows the permission-denied dialog without calling callback. A
     * service account decides locally, while other accounts first fetch the target's profile.
     */
    @JvmStatic
    fun checkCanReassign(
        context: Context,
        userObject: Participant,
        callback: ResultCallback<Boolean>
    ) {
        val currentUser: Participant = SessionManager.getInstance().currentUser
        // Only a failed fetch reaches callback.onError.
        if (!currentUser.isServiceAccount) {
            val userIds: MutableList<String> = ArrayList()
            userIds.add(userObject.userId)
            val orgMemberManager = OrgMemberManager()
            orgMemberManager.fetchUsers(userIds, object : ResultCallback<List<BinderUpdate>?> {
                override fun onSuccess(list: List<BinderUpdate>?) {
                    list?.let {
                        for (user in list) {
                            if (userObject.userId == user.userId) {
                                // The fetched profile is stored on the caller's userObject before
                                // it is read, so the caller sees the updated profile too.
                                userObject.setProfile(user.userProfile)
                                val canMeet = userObject.profile?.isMeetEnabled == true
                                // In this branch the current user is not a service account, so
                                // canWorkflow takes the canMeet value: a profile with meet enabled
                                // allows, while a missing profile or disabled meet shows the
                                // alert.
                                val canWorkflow =
                                    if (currentUser.isServiceAccount && userObject.isMyself) {
                                        AppContext.getConfig().isMeetingEnabled
                                    } else if (!currentUser.isServiceAccount) {
                                        canMeet
                                    } else {
                                        true
                                    }
                                if (canWorkflow) {
                                    callback.onSuccess(canWorkflow)
                                } else {
                                    showPermissionDeniedAlert(context)
                                }
                            }
                        }
                    }
                }

                override fun onError(errorCode: Int, msg: String?) {
                    callback.onError(errorCode, msg)
                }
            })
        } else {
            // A service account assigning to itself needs meetings enabled in the app config;
            // assigning to anyone else is always allowed.
            if (userObject.isMyself) {
                val canWorkflow: Boolean = AppContext.getConfig().isMeetingEnabled
                if (canWorkflow) {
                    callback.onSuccess(canWorkflow)
                } else {
                    showPermissionDeniedAlert(context)
                }
            } else {
                callback.onSuccess(true)
            }
        }
    }

    /**
     * Opens the content library list in a stack activity with a copy of extras, so keys added to
     * the caller's bundle afterwards don't reach the fragment.
     */
    private fun jumpToContentLibrary(activity: Context, extras: Bundle) {
        Log.d("WorkflowFragment", "jumpToContentLibrary: ")
        val input = Bundle()
        input.putAll(extras)
        ActivityNavigator.startFragmentByName(
            activity,
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            input,
            ContentLibraryListFragment::class.java.name
        )
    }

    private fun openDocuSign(activity: Context, extras: Bundle) {
        val input = Bundle()
        input.putAll(extras)
        // The binder id comes from the "binder_id" key that onNextClick puts into extras before
        // calling here; it also stays in the copy.
        val binderId = extras.getString("binder_id")
        activity.startActivity(DSActivity.createIntent(activity, input, binderId))
    }

    /**
     * Opens the step editor in a stack activity to create a milestone at position, with the step's
     * objectId as the destination binder and action_type 220. The step goes as a WorkflowStepVO
     * copy wrapped for parceling.
     */
    @JvmStatic
    fun newMilestone(context: Context, step: WorkflowStep, position: Int) {
        Log.d(TAG, "newMilestone: ")
        val input = Bundle()
        input.putString("dest_binder_id", step.objectId)
        input.putInt("action_type", 220)
        val vo = WorkflowStepVO()
        vo.copyFrom(step)
        input.putParcelable("current_step", ParcelUtils.wrap(vo))
        input.putInt("new_step_position", position)
        ActivityNavigator.startFragment(context, MXStackActivity::class.java, StepEditFragment::class.java, input)
    }

    @JvmStatic
    fun newTodo(context: Context, step: WorkflowStep, position: Int) {
        Log.d(TAG, "newTodo: ")
        // 200 is the to-do kind, the same value getActionTitle and getActionIcon treat as a to-do.
        context.startActivity(NewActionActivity.createWorkflowIntent(context, step.objectId, 200, step, position))
    }

    /**
     * Starts the new-action screen for the given transaction type, passing templateClz on to
     * createWorkflowIntent; position defaults to 100 when omitted.
     */
    @JvmStatic
    fun newTransaction(
        context: Context,
        step: WorkflowStep,
        type: Int,
        position: Int = 100,
        templateClz: Class<out ApiService>? = null
    ) {
        Log.d(TAG, "newTransaction: transactionType=$type")
        context.startActivity(NewActionActivity.createWorkflowIntent(context, step.objectId, type, step, position, templateClz))
    }

    /**
     * Routes the step type chosen by the user to the screen that creates it. The step snapshot,
     * binder id and position are written into the caller's extras first. Only the content-library
     * and DocuSign paths read that bundle; the others take step and position directly.
     */
    @JvmStatic
    fun onNextClick(
        context: Context, extras: Bundle, step: WorkflowStep, selectedType: Int, position: Int
    ) {
        val vo = WorkflowStepVO()
        vo.copyFrom(step)
        extras.putParcelable("WorkflowStepVO", ParcelUtils.wrap(vo))
        extras.putString("binder_id", step.objectId)
        extras.putInt("step_position", position)
        when (selectedType) {
            20,
            50,
            60,
            30,
            31,
            40,
            41,
            73,
            74 -> {
                // When the content library is enabled for a standard user, every type in this
                // group goes to the library instead of a create screen.
                if (AppContext.getConfig().isContentLibraryEnabled
                    && SessionManager.getInstance().currentUser.isStandardUser
                ) {
                    jumpToContentLibrary(context, extras)
                } else {
                    // Otherwise step types are turned into transaction types for newTransaction:
                    // 40 to 10, 74 to 79, 41 to 20, 30 to 30, 31 to 40, and 73 to 78 with the
                    // JumioApi template, while 60 opens a new to-do.
                    if (selectedType == 60) {
                        newTodo(context, step, position)
                    } else if (selectedType == 40) {
                        newTransaction(context, step, 10, position)
                    } else if (selectedType == 74) {
                        newTransaction(context, step, 79, position)
                    } else if (selectedType == 41) {
                        newTransaction(context, step, 20, position)
                    } else if (selectedType == 30) {
                        newTransaction(context, step, 30, position)
                    } else if (selectedType == 31) {
                        newTransaction(context, step, 40, position)
                    } else if (selectedType == 73) {
                        newTransaction(context, step, 78, position, JumioApi::class.java)
                    } else {
                        Log.w("WorkflowFragment", "onNextClick: the selected type is not recognized!")
                    }
                }
            }
            // 70 (DocuSign) skips the content-library check and 1000 opens the milestone editor;
            // any other selectedType does nothing.
            70 -> openDocuSign(context, extras)
            1000 -> newMilestone(context, step, position)
        }
    }

    /**
     * The title is filled with the string whose resource id is objectName. The dialog ignores back
     * and outside taps and has only OK, so the user can close it only through OK, which runs
     * onClick if given.
     */
    @JvmStatic
    fun showDeleteConfirmAlert(context: Context, objectName: Int, onClick: (() -> Unit)?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.delete_confirm_title, context.getString(objectName)))
            .setMessage(R.string.delete_confirm_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dlg, which -> onDeleteConfirmClick(onClick, dlg, which) }
            .show()
    }

    /**
     * type is inserted into the title, and isMeetRecording selects the meeting-recording wording
     * of the message; OK goes to listener.
     */
    @JvmStatic
    fun showTypeAlert(
        ctx: Context,
        isMeetRecording: Boolean,
        type: String,
        listener: DialogInterface.OnClickListener
    ) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(ctx.getString(R.string.type_alert_title, type))
            .setMessage(if (isMeetRecording) R.string.type_alert_message_meet_recording else R.string.type_alert_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, listener)
            .show()
    }

    /**
     * Cancel just dismisses; only Confirm calls listener, with title inserted into the message.
     */
    @JvmStatic
    fun showConfirmAlert(
        ctx: Context,
        title: String,
        listener: DialogInterface.OnClickListener
    ) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.confirm_title)
            .setMessage(ctx.getString(R.string.confirm_message, title))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm, listener)
            .show()
    }

    /**
     * An OK-only dialog naming type in its message; nothing is called on close.
     */
    @JvmStatic
    fun showErrorAlert(ctx: Context, type: String) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.error_title)
            .setMessage(ctx.getString(R.string.error_message, type))
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Non-cancelable like the delete dialogs, so OK is the only way out, and it runs onClick if
     * one was given.
     */
    @JvmStatic
    fun showWarningAlert(context: Context, onClick: (() -> Unit)?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.warning_title)
            .setMessage(R.string.warning_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dlg, which ->
                onWarningClick(onClick, dlg, which)
            }.show()
    }

    /**
     * Same layout as showConfirmAlert but with remove wording and a Remove button that calls
     * listener.
     */
    @JvmStatic
    fun showRemoveAlert(
        ctx: Context,
        title: String,
        listener: DialogInterface.OnClickListener
    ) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.confirm_title)
            .setMessage(ctx.getString(R.string.remove_message, title))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.remove, listener)
            .show()
    }

    /**
     * OK-only dialog that calls nothing on close.
     */
    @JvmStatic
    fun showInfoAlert(ctx: Context) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.info_title)
            .setMessage(R.string.info_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Non-cancelable; OK runs onClick if one was given.
     */
    @JvmStatic
    fun showDeleteAlert(context: Context, onClick: (() -> Unit)?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.delete_title))
            .setMessage(R.string.delete_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dlg, which ->
                onDeleteClick(onClick, dlg, which)
            }.show()
    }

    /**
     * True only when the app config's isFeatureEnabled is set and the current user is a standard
     * user; canEditEntity and canReassignAction use it as their admin check.
     */
    @JvmStatic
    fun isCurrentUserAdmin(): Boolean {
        return AppContext.getConfig().isFeatureEnabled
                && SessionManager.getInstance().currentUser.isStandardUser
    }

    /**
     * line1 and line2 are formatted as numbers into the message; the dialog is non-cancelable and
     * OK runs onClick.
     */
    @JvmStatic
    fun showStepLimitReachedAlert(
        context: Context,
        line1: Int,
        line2: Int,
        onClick: (() -> Unit)?
    ) {
        Log.d(TAG, "showStepLimitReachedAlert: ")
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.step_limit_reached_title)
            .setCancelable(false)
            .setMessage(context.getString(R.string.step_limit_reached_message, line1, line2))
            .setPositiveButton(context.getString(R.string.ok)) { dlg, which -> onStepLimitClick(onClick, dlg, which) }
            .show()
    }

    /**
     * Any one of five conditions allows: the current user owns the binder as a standard user,
     * created the action, is its assignee, is an admin when checkForInternal is set, or is a
     * service account in a team binder. && binds tighter than ||, so checkForInternal false with
     * an admin user and no other match gives false.
     */
    @JvmStatic
    fun canReassignAction(
        owner: BinderMember, creator: Participant?, assignee: Participant?, checkForInternal: Boolean
    ): Boolean {
        Log.d(TAG, "canReassignAction: checkForInternal=$checkForInternal")
        return (owner.isMyself && owner.isStandardUser
                || (creator != null && creator.isMyself)
                || assignee != null && assignee.isMyself
                || checkForInternal && isCurrentUserAdmin()
                || owner.binder.isTeamBinder && SessionManager.getInstance().currentUser.isServiceAccount)
    }

    @JvmStatic
    fun getStepName(workflowStep: WorkflowStep): String {
        // Steps of a supported type, DocuSign (70) included, are read as Transactions, and a null
        // base object gives "". To-do (60) and e-sign (50) steps need a non-null Task or
        // SignatureFile base object, and any other type gives "".
        return if (isSupportedStep(workflowStep)){
            (workflowStep.baseObject as Transaction?)?.name ?: ""
        } else if (workflowStep.type == 60) {
            val task = workflowStep.baseObject as Task?
            task!!.name
        } else if (workflowStep.type == 50) {
            val signatureFile = workflowStep.baseObject as SignatureFile?
            signatureFile!!.name
        } else {
            ""
        }
    }

    /**
     * OK-only dialog that checkCanReassign shows in place of calling its callback.
     */
    private fun showPermissionDeniedAlert(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.permission_denied_title)
            .setMessage(R.string.permission_denied_message)
            .setNegativeButton(R.string.ok, null)
            .show()
    }

    /**
     * Builds an intent for the member picker used to reassign an action in binderId.
     * current_assignee_user_id is added only when there is a current assignee, and
     * arg_is_from_signature only when it is true; the role flags are always written.
     */
    @JvmStatic
    fun newReassignIntent(
        activity: Context,
        binderId: String,
        currentAssignee: Participant?,
        isFromSignature: Boolean,
        isRoleSupport: Boolean,
        isRoleEnable: Boolean
    ): Intent {
        val binderObject = Room(binderId)
        val intent = Intent(activity, ReassignMemberActivity::class.java)
        val extras = Bundle()
        extras.putInt("invite_type", 28)
        if (isFromSignature) {
            extras.putBoolean("arg_is_from_signature", true)
        }
        if (currentAssignee != null) {
            extras.putString(
                "current_assignee_user_id", currentAssignee.userId
            )
        }
        // The binder is passed as a BinderObjectVO built from a Room made from binderId alone,
        // wrapped so it can go into the bundle.
        extras.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binderObject)))
        extras.putBoolean("is_role_supprot", isRoleSupport)
        extras.putBoolean("is_role_enable", isRoleEnable)
        intent.putExtras(extras)
        return intent
    }

    /**
     * The non-signature form of newReassignIntent, with a BinderMember as the current assignee.
     */
    @JvmStatic
    fun newActionReassignIntent(
        activity: Context,
        binderId: String,
        currentAssignee: BinderMember?,
        isRoleSupport: Boolean,
        isRoleEnable: Boolean
    ): Intent {
        return newReassignIntent(activity, binderId, currentAssignee, false, isRoleSupport, isRoleEnable)
    }

    /**
     * These are transaction type codes: 10, 20, 30, 50, 75 and 77 have fixed icons, and any other
     * type asks the formatter factory for that type and subType. The default "" applies only when
     * subType is omitted; getDefaultActionIcon passes null instead.
     */
    @JvmStatic
    fun getTypeIconForSubtype(type: Int, subType: String? = ""): Int {
        return when (type) {
            10 -> R.drawable.ic_action_approval
            20 -> R.drawable.ic_action_acknowledgement
            30 -> R.drawable.ic_action_file_request
            50 -> R.drawable.ic_action_form
            75 -> R.drawable.ic_action_docusign
            77 -> R.drawable.ic_action_launch_web_app
            else -> TransactionFormatter.factoryForType(type).forSubType(subType).iconRes
        }
    }

    /**
     * Uses the same codes as getTypeIconForSubtype. Other types build a handler for subType with
     * no transaction attached and return typeName or, when useAppName is false, displayName.
     */
    @JvmStatic
    fun getTypeNameForType(type: Int, subType: String?, useAppName: Boolean = true): String {
        return when (type) {
            10 -> ResourceHelper.getString(R.string.Approval)
            20 -> ResourceHelper.getString(R.string.Acknowledgement)
            30 -> ResourceHelper.getString(R.string.File_Request)
            50 -> ResourceHelper.getString(R.string.Form)
            75 -> ResourceHelper.getString(R.string.DocuSign)
            77 -> ResourceHelper.getString(R.string.Launch_Web_App)
            else -> {
                val factory = TransactionFormatter.factoryForType(type)
                val handler =
                    factory.createHandler(FeatureFlags.getApplication(), subType)
                if (useAppName) {
                    handler.typeName
                } else {
                    handler.displayName
                }
            }
        }
    }

    @JvmStatic
    fun getTransactionTypeName(transaction: Transaction, useAppName: Boolean = true): String {
        // isNotJumio is true only for type 78 with a subType other than "Jumio", ignoring case,
        // and a null subType counts too. Those get their name from a handler given the transaction
        // itself; all others go through getTypeNameForType.
        val isNotJumio = transaction.type == 78
                && !"Jumio"
            .equals(transaction.subType, ignoreCase = true)
        if (isNotJumio) {
            val factory = TransactionFormatter.factoryForType(transaction.type)
            val handler =
                factory.createHandler(FeatureFlags.getApplication(), transaction.subType)
            return handler.withTxn(transaction).typeName
        }
        return getTypeNameForType(transaction.type, transaction.subType, useAppName)
    }

    @JvmStatic
    fun getTransactionTypeIcon(transaction: Transaction): Int {
        return getTypeIconForSubtype(transaction.type, transaction.subType)
    }

    /**
     * Opens url in a Custom Tab with sharing turned off. All activities that can view the URI are
     * listed, and CustomTabsClient.getPackageName picks one of their packages that supports Custom
     * Tabs.
     */
    fun openUrlInCustomTab(context: Context, url: String) {
        val uri = Uri.parse(url)
        val browserIntent =
            Intent(Intent.ACTION_VIEW, uri)
        // From API 33 (TIRAMISU) the flags go through ResolveInfoFlags, while older versions take
        // the int overload; both use MATCH_ALL.
        val resList: MutableList<ResolveInfo> = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentActivities(
                browserIntent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
            )
        }else {
            context.packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)
        }
        val packageNames = ArrayList<String>()
        for (resInfo in resList) {
            val packageName = resInfo.activityInfo.packageName
            packageNames.add(packageName)
        }
        val stringPackageName = CustomTabsClient.getPackageName(context, packageNames)
        val builder = CustomTabsIntent.Builder()
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
        val customTabsIntent = builder.build()
        // With no supporting package the intent has no package set, so the system resolves the
        // view intent as usual.
        if (stringPackageName != null) {
            customTabsIntent.intent.setPackage(stringPackageName)
        }
        customTabsIntent.launchUrl(context, uri)
    }

    /**
     * triggerType 200 and 210 name a to-do and an e-sign; any other value is treated as a
     * transaction type with extraHint as its subType. The dialog is non-cancelable and OK runs
     * onClick.
     */
    fun showActionCompletedOrDeletedAlert(
        context: Context,
        triggerType: Int,
        extraHint: String?,
        inFlow: Boolean = false,
        onClick: (() -> Unit)?
    ) {
        Log.d(TAG, "showActionCompletedOrDeletedAlert: actionType=$triggerType, inFlow=$inFlow")
        val message: String = when (triggerType) {
            200 -> context.getString(R.string.To_Do_)
            210 -> context.getString(R.string.E_Sign)
            else -> getTypeNameForType(triggerType, extraHint)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.finished_title))
            .setCancelable(false)
            .setMessage(context.getString(R.string.action_finished_message, message))
            .setPositiveButton(context.getString(R.string.ok)) { dlg, which -> onActionCompletedClick(onClick, dlg, which) }
            .show()
    }

    /**
     * Builds the same message as showActionCompletedOrDeletedAlert, but returns the shown
     * AlertDialog so the caller can dismiss it itself.
     */
    fun showActionFinishedAlert(
        context: Context,
        inFlow: Boolean,
        triggerType: Int,
        extraHint: String?,
        onClick: (() -> Unit)?
    ): AlertDialog {
        Log.d(TAG, "showActionFinishedAlert: ")
        val message: String = when (triggerType) {
            200 -> context.getString(R.string.To_Do_)
            210 -> context.getString(R.string.E_Sign)
            else -> getTypeNameForType(triggerType, extraHint)
        }
        val dlg = MaterialAlertDialogBuilder(context).setTitle(R.string.finished_title)
            .setCancelable(false)
            .setMessage(context.getString(R.string.action_finished_message, message))
            .setPositiveButton(context.getString(R.string.ok)) { dlg, which -> onActionFinishedClick(onClick, dlg, which) }
            .show()
        return dlg
    }

    /**
     * Returns the shown non-cancelable dialog so the caller can keep and dismiss it; OK runs
     * onClick.
     */
    fun showFlowFinishedAlert(context: Context, onClick: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        val dlg = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.finished_title)
            .setCancelable(false)
            .setMessage(context.getString(R.string.flow_finished_message))
            .setPositiveButton(context.getString(R.string.ok)) { dlg, which -> onFlowFinishedClick(onClick, dlg, which) }
            .show()
        return dlg
    }

    /**
     * Non-cancelable; it shows flow_finished_message under its own title, and OK runs onClick.
     */
    fun showUnableToAddStepAlert(context: Context, onClick: (() -> Unit)?) {
        Log.d(TAG, "showUnableToAddStepAlert: ")
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.unable_to_add_step_title)
            .setCancelable(false).setMessage(R.string.flow_finished_message)
            .setPositiveButton(context.getString(R.string.ok)) { dlg, which -> onUnableToAddStepClick(onClick, dlg, which) }
            .show()
    }

    /**
     * These private handlers back the dialogs above: each runs the caller's callback when one was
     * given, after which the positive button closes the dialog as AlertDialog buttons do.
     */
    private fun onActionCompletedClick(
        onClick: (() -> Unit)?,
        dialog: DialogInterface,
        which: Int
    ) {
        onClick?.invoke()
    }

    private fun onDeleteConfirmClick(onClick: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onClick?.invoke()
    }

    private fun onActionFinishedClick(onClick: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onClick?.invoke()
    }

    private fun onWarningClick(onClick: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onClick?.invoke()
    }

    private fun onFlowFinishedClick(onClick: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onClick?.invoke()
    }

    private fun onDeleteClick(onClick: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onClick?.invoke()
    }

    private fun onStepLimitClick(onClick: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onClick?.invoke()
    }

    private fun onUnableToAddStepClick(onClick: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onClick?.invoke()
    }
    /**
     * A completed task never counts; otherwise it counts only when its assignee exists and has
     * this user id.
     */
    private fun Task.isTodoAssignedToUser(userId: String): Boolean {
        if (this.isCompleted) {
            return false
        }
        return assignee?.userId.equals(userId)
    }

    /**
     * Lists the step types whose base object getStepName reads as a Transaction. 50 (e-sign) and
     * 60 (to-do) are left out, which is why getStepName handles them on their own.
     */
    @JvmStatic
    fun isSupportedStepType(type: Int): Boolean {
        return when (type) {
            20,
            70,
            30,
            31,
            40,
            41,
            72,
            73,
            74 -> true
            else -> false
        }
    }

    @JvmStatic
    fun isSupportedStep(workflowStep: WorkflowStep): Boolean {
        return isSupportedStepType(workflowStep.type)
    }

    /**
     * The entity can be edited when it is owned by the current user,
     * the current user owns the binder, or the current user is an admin.
     */
    @JvmStatic
    fun canEditEntity(isBinderOwner: Boolean, entity: Item): Boolean {
        // || stops at the first true, so isCurrentUserAdmin is read only when the entity isn't the
        // user's own and isBinderOwner is false.
        return entity.isInternalOwned() || isBinderOwner || isCurrentUserAdmin()
    }
    /** Whether the current user may act on the entity: the same rule as [canEditEntity]. */
    @JvmStatic
    fun canActOnEntity(isBinderOwner: Boolean, entity: Item): Boolean = canEditEntity(isBinderOwner, entity)

    /** The name of an action kind: 200 to-do, 210 e-sign, else a transaction type with its sub-type. */
    @JvmStatic
    fun getActionTitle(type: Int, subType: String?): String = when (type) {
        200 -> ResourceHelper.getString(R.string.To_Do_)
        210 -> ResourceHelper.getString(R.string.E_Sign)
        else -> getTypeNameForType(type, subType)
    }

    /** What an operation on an action is called in messages (the kind of action it works on). */
    @JvmStatic
    fun getOperationLabel(operation: Int, subType: String?): String = getActionTitle(operation, subType)

    @JvmStatic
    fun getActionIcon(type: Int, subType: String?): Int = when (type) {
        // Mirrors getActionTitle: 200 and 210 have their own icons, and other values are
        // transaction types looked up with subType.
        200 -> R.drawable.ic_action_todo
        210 -> R.drawable.ic_action_esign
        else -> getTypeIconForSubtype(type, subType)
    }

    /**
     * Passes a null subType, not the "" default of getTypeIconForSubtype.
     */
    @JvmStatic
    fun getDefaultActionIcon(type: Int): Int = getActionIcon(type, null)

    /** The icon of an action's base object (a transaction, a to-do, a signature file). */
    @JvmStatic
    fun getIconRes(baseObject: Item?): Int = when (baseObject) {
        is Transaction -> getTransactionTypeIcon(baseObject)
        is Task -> R.drawable.ic_action_todo
        is SignatureFile, is Document2 -> R.drawable.ic_action_esign
        else -> R.drawable.ic_action_default
    }

    /** The title of an action's base object. */
    @JvmStatic
    fun getTitle(baseObject: Item?): String = when (baseObject) {
        is Transaction -> getTransactionTitle(baseObject)
        is Task -> baseObject.name ?: ""
        is SignatureFile -> baseObject.name ?: ""
        is Document2 -> baseObject.name ?: ""
        else -> ""
    }

    /** A transaction's own title, else the name of its type. */
    @JvmStatic
    fun getTransactionTitle(transaction: Transaction): String =
        transaction.title?.takeIf { it.isNotEmpty() } ?: getTransactionTypeName(transaction)

    /** Whether the user is the conversation's only owner (so cannot leave it without another). */
    @JvmStatic
    fun isSoleOwner(room: Room, userId: String?): Boolean {
        // Reduces the users from getUsers(false) to owners. With owners A and B the answer is
        // false even for A. With only A it is true for A's id, and a null userId matches only an
        // owner whose id is null.
        val owners = room.getUsers(false).filter { it.isOwner }
        return owners.size == 1 && owners[0].userId == userId
    }

    /**
     * Calls newTransaction with position and templateClz required, not left to their defaults.
     */
    @JvmStatic
    fun newIntegrationTransaction(
        context: Context, step: WorkflowStep, type: Int, position: Int, templateClz: Class<out ApiService>?
    ) = newTransaction(context, step, type, position, templateClz)

    /** A member picker to hand the assignee's actions to someone else of the conversation. */
    @JvmStatic
    fun newReassignIntentForAssignee(
        activity: Context, binderId: String, assignee: BinderMember?, excludeGuest: Boolean, excludePendingUsers: Boolean
    ): Intent {
        // Starts from a reassign intent with no signature origin and both role flags false, then
        // adds the two exclusion flags straight onto the intent.
        val intent = newReassignIntent(activity, binderId, assignee, false, false, false)
        intent.putExtra("exclude_guest", excludeGuest)
        intent.putExtra("exclude_pending_users", excludePendingUsers)
        return intent
    }

    /**
     * Cancel only dismisses; Confirm calls listener, with stepName in the message.
     */
    @JvmStatic
    fun showSendConfirm(ctx: Context, stepName: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.send_confirm_title)
            .setMessage(ctx.getString(R.string.send_confirm_message, stepName))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm, listener)
            .show()
    }

    /**
     * OK-only dialog that calls nothing on close.
     */
    @JvmStatic
    fun showVersionLimitAlert(ctx: Context) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.version_limit_title)
            .setMessage(R.string.version_limit_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
