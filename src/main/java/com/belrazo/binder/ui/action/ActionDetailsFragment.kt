/*
 * Shows the details screen for one action (a binder transaction) and serves as the callback target
 * for its view holder. The view holder calls back here to load DocuSign thumbnails and documents,
 * create envelopes, commit integration-app or identity-verification steps, and schedule meetings
 * for meeting requests. onCreate must run first: it reads the step position and preview type from
 * the arguments, and the menu, titles and transaction loading all depend on those values. Meeting
 * details arrive through onDetailsLoaded or onContentChanged and are kept in actionDetails;
 * onProgress later reads them to build invitees and schedule the meeting. OAuth flows started by
 * doReconnected and cancelCommit report back through authLauncher, and EventBus events arrive
 * between onCreate and onDestroy.
 */
package com.belrazo.binder.ui.action

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import api.AuthTokenRequest
import api.CommitResponse
import we.Credentials
import api.Envelope
import api.EnvelopeDefinition
import api.EnvelopeRequest
import api.EnvelopeResponse
import api.EnvelopeResult
import app.base.AppResources
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.registerAuthLauncher
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.model.entity.ActionTemplate
import com.belrazo.binder.model.entity.BaseObject
import app.model.BinderTransaction
import app.model.Transaction
import app.model.UserBinder
import app.model.WorkflowStep
import com.belrazo.binder.ui.common.ObjectViewer
import com.belrazo.binder.ui.common.ProgressUtils
import com.belrazo.binder.ui.flow.transaction.TransactionContract
import com.belrazo.binder.ui.flow.transaction.detail.TransactionV3Fragment
import com.belrazo.binder.ui.flow.transaction.detail.TransactionV3ViewHolder
import com.belrazo.binder.ui.flow.transaction.loadTransaction
import com.belrazo.binder.ui.flow.transaction.resolveMembers
import com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity
import app.links.DialogUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.util.Log
import config.OrgConfigProvider
import core.R
import server.ServerConfig
import dialog.AlertDialogBuilder
import app.integration.api.DocuSignService
import docusign.EnvelopeRepository
import event.ActionEvent
import extras.IntegrationData
import integration.IntegrationAppService
import invite.MeetInvitees
import kotlinx.coroutines.launch
import app.contacts.ContactItem
import meet.MeetScheduleService
import meetrequest.DetailItem
import meetrequest.MeetRequestDetails
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels
import picker.ReminderDatePicker
import app.meet.SessionManager
import time.TimeZoneUtils
import utils.ActionUtils
import app.dateformat.DateFormatter
import utils.MeetRequestUtils
import utils.MemberUtils
import app.pdfform.MeetItem
import app.util.SnackbarUtils
import utils.WorkflowUtils
import verification.IdentityVerificationService
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

/**
 * Passes itself to ActionDetailsViewHolder in several callback roles (see createViewHolder), so
 * the view holder reaches the DocuSign, integration and meeting flows only through the overrides
 * below.
 */
class ActionDetailsFragment :
    TransactionV3Fragment(),
    ActionDetailsCallback,
    ActionFlowCallback,
    ActionContentCallback {
    /**
     * Read in onCreate, with 102 as the default. Only 102 gets the options menu and the regular
     * detail titles. 101 turns on role substitution in onItemsLoaded. The value is also passed to
     * loadTransaction.
     */
    private var workflowPreviewType: Int = 0
    /**
     * Set by onDetailsLoaded and by onContentChanged. onProgress returns early while it is null,
     * and scheduleMeet dereferences it with !!, so a meeting can only be scheduled after details
     * have been loaded.
     */
    private var actionDetails: MeetRequestDetails? = null
    /**
     * Built as a property initializer, so it is registered when the fragment object is
     * constructed. doReconnected launches it for DocuSign and cancelCommit launches it for the
     * integration app. The first lambda handles a returned auth result; the trailing lambda
     * handles failures.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = registerAuthLauncher(this, {
        Log.d(TAG, "auth success")
        // the auth flow completed.
        it?.let {
            // A null result does nothing. Otherwise the provider decides the follow-up: DocuSign
            // tokens are exchanged, an integration app refreshes the first adapter item, and any
            // other provider shows a connection error.
            val provider = it.getProvider()
            if (provider == AuthProvider.DOCUSIGN) {
                // continue the DocuSign auth flow
                authenticateDocusign(it)
                (mViewHolder as ActionDetailsViewHolder).let { holder ->
                    if (holder.isStartPending()) {
                        // A start that was waiting for auth is resumed once. The pending flag is
                        // cleared, then setLoading(true) emits the start event and picks the
                        // auth-success message.
                        holder.setStartPending(false)
                        Log.d(TAG, "getAuthResult: emitStartEvent")
                        setLoading(true)
                    }
                }
            } else if (provider == AuthProvider.INTEGRATION_APP) {
                // the integration app is connected, refresh the content item
                adapter.notifyItemChanged(0)
            } else {
                // An auth result from any provider other than DocuSign or the integration app is
                // treated as a connection failure.
                DialogUtils.showConnectionError(requireContext())
            }
        }
    }) { errorCode, message ->
        Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
        // On auth failure, transactions of type 75, which the code marks as DocuSign, get a
        // connection error; every other type gets a general error.
        if ((mBaseObject as BinderTransaction).getType() == 75) {
            // DocuSign action
            DialogUtils.showConnectionError(requireContext())
        } else {
            DialogUtils.showGeneralError(requireContext(), null)
        }
    }

    /**
     * Does nothing while there is no view holder. onDetailsLoaded posts this call through a
     * Handler, so it runs after the current message finishes.
     */
    private fun updateDetailsView(
        details: MeetRequestDetails?,
        items: List<DetailItem>?,
        template: ActionTemplate?,
        canEditTemplate: Boolean,
        isExternal: Boolean,
        participants: List<ContactItem<*>>?,
        canViewParticipants: Boolean
    ) {
        if (mViewHolder != null) {
            (mViewHolder as ActionDetailsViewHolder).updateDetails(
                details, items, template, canEditTemplate, isExternal, participants, canViewParticipants
            )
        }
    }

    // whether the "Manual Complete" action can be shown
    private fun canCompleteStepManually(): Boolean {
        // All of these must hold: type 78, status 10, at least one step, and an internal current
        // user. Only then does the first step's own manual-complete flag decide. Any other case
        // returns false. A true result adds item 1036 to the menu.
        if (mBaseObject.getType() == 78 && mBaseObject.getStatus() == 10) {
            val steps = (mBaseObject as BinderTransaction).getSteps()
            if (steps.isNotEmpty() && SessionManager.getInstance().getCurrentUser().isInternalUser()) {
                return steps[0].isManualCompleteEnabled()
            }
        }
        return false
    }

    /**
     * All three checks must pass: no workflow step, ActionUtils reports envelope actions as
     * available for the current editability, and the transaction is an envelope transaction. It
     * gates menu item 1028 in the non-external menu.
     */
    private fun canShowEnvelopeAction() =
        mBaseObject.getWorkflowStep() == null
                && ActionUtils.isEnvelopeActionAvailable(isEditable(), mBaseObject)
                && mBaseObject.isEnvelopeTransaction()

    /**
     * The external check is written as `?.isExternal() == false`, so a null binder makes the whole
     * condition false. The creator must be non-null and equal the current user, and there must be
     * exactly one step. Both menus use this check to offer item 1032.
     */
    private fun canShowStepActionMenu() =
        mBaseObject.getType() == 30
                && mBaseObject.getStatus() == 30
                && mBinderObject?.isExternal() == false // can NOT be externalOTB
                && mBaseObject.getCreator() != null
                && mBaseObject.getCreator() == SessionManager.getInstance().getCurrentUser().getUserId()
                && (mBaseObject as BinderTransaction).getSteps().size == 1

    /**
     * Only type 79 can qualify. When the status is not 30, a pending step is also required: for
     * example, status 20 with no pending step returns false. Status 30 skips that check. Either
     * way, the binder must be non-null and not external, and the user must be the creator or an
     * internal user.
     */
    private fun canShowSendReminder(): Boolean {
        if (mBaseObject.getType() == 79) {
            if (mBaseObject.getStatus() != 30) {
                if (!hasPendingStep(mBaseObject as BinderTransaction)) {
                    return false
                }
            }
            if (mBinderObject?.isExternal() == false) { // can NOT be externalOTB
                return ((mBaseObject.getCreator() != null && mBaseObject.getCreator() == SessionManager.getInstance().getCurrentUser().getUserId())
                        || SessionManager.getInstance().getCurrentUser().isInternalUser()) // owner or internal user
            }
        }
        return false
    }

    /**
     * Requires type 79, reminders enabled for the user, a status other than 30, and a non-external
     * binder. Workflow objects qualify only when they have no content. It gates item 1031.
     */
    private fun canShowReminderDate() =
        mBaseObject.getType() == 79 && SessionManager.getInstance().getCurrentUser().isReminderEnabled()
                && mBaseObject.getStatus() != 30 && mBinderObject?.isExternal() == false  //can NOT be externalOTB
                && (!WorkflowUtils.isWorkflowObject(mBaseObject) // not workflow OTB
                || !hasContent()) // no content


    /**
     * Exchanges the OAuth result with DocuSignService while a progress indicator is shown. On
     * success it re-runs onWorkflowStepUpdated with the current workflowStep so the step reflects
     * the new credentials. On failure it shows a connection error. Both paths hide the progress
     * first.
     */
    private fun authenticateDocusign(authResult: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressUtils.showProgress(requireContext())
        DocuSignService.authenticate(
            lifecycleScope,
            authResult,
            {
                ProgressUtils.hideProgress()
                onWorkflowStepUpdated(workflowStep)
            },
            { _, _ ->
                ProgressUtils.hideProgress()
                DialogUtils.showConnectionError(requireContext())
            }
        )
    }


    companion object {
        /**
         * Log tag used by every Log call in this class, including the ones inside the nested
         * callbacks.
         */
        private const val TAG = "ActionDetailsFragment"
    }

    /**
     * -1 means the position is not known yet. onCreate reads it from the arguments, and
     * onViewCreated derives it through WorkflowUtils if it is still -1. It drives the toolbar
     * title (0 gives the whole-workflow title), the edit intents and showSubmissions.
     */
    private var workflowStepPosition = -1
    /**
     * True when at least one step reports pending; an empty step list gives false.
     */
    private fun hasPendingStep(transaction: BinderTransaction) = transaction.getSteps().any { it.isPending() }

    /**
     * Called from the positive button of the envelope delete dialog shown by item 1028. An
     * envelope transaction is deleted through EnvelopeRepository, and the presenter is told right
     * away, without waiting for the deletion to finish. A null or already deleted transaction only
     * logs a warning.
     */
    private fun onDeleteConfirmed() {
        val transaction = mBaseObject
        if (transaction != null && !(transaction as BinderTransaction).isDeleted()) {
            if (!mBaseObject.isEnvelopeTransaction()) {
                ActionUtils.showDeleteDialog(
                    requireContext(),
                    ActionUtils.getActionTypeName(mBaseObject as BinderTransaction)
                )
            } else {
                EnvelopeRepository.deleteEnvelope(lifecycleScope, mBaseObject as BinderTransaction)
                mPresenter.onTransactionDeleted()
            }
            return
        }
        Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, invalid action object!")
    }

    /**
     * Forwards the picked time to the presenter, cast to PresenterImpl. If there is no presenter,
     * the pick is dropped.
     */
    private fun onRemindDateSelected(remindTime: Long) {
        val presenter = mPresenter
        if (presenter != null) {
            (presenter as TransactionContract.PresenterImpl).updateRemindTime(remindTime)
        }
    }

    /**
     * The toolbar's navigation icon acts as the back button, but only while the fragment has a
     * host activity.
     */
    private fun onNavigationClick(view: View) {
        if (getHostActivity() != null) {
            requireActivity().onBackPressed()
        }
    }

    // builds the meet board request from the details and schedules it
    private fun scheduleMeet(invitees: MeetInvitees, originalBoardId: String, startTime: Long) {
        val session = LinkedHashMap<String, Any>()
        session["scheduled_start_time"] = startTime
        // The end time is the start time plus the details' duration: for example, start 1000 with
        // duration 60 gives end 1060.
        session["scheduled_end_time"] = startTime + actionDetails!!.getDuration()
        val tags = JSONArray()
        // This block runs only when the details have settings. It changes that settings object in
        // place before reading it, so the tags and flags below carry the organization's overrides,
        // not the user's raw choices.
        actionDetails?.getSettings()?.let { settings ->
            if (!SessionManager.getInstance().getCurrentUser().isInternalUser()
                || !OrgConfigProvider.getInstance().getMeetConfig().isRecordingEnabled()
            ) {
                // Auto recording stays on only for an internal user in an organization that has
                // recording enabled; in every other case it is forced off.
                settings.setAutoRecording(false)
            }
            // When the organization has video disabled, host and participant video are both turned
            // off. This matches the disable_video flag set further down.
            if (!OrgConfigProvider.getInstance().getMeetConfig().isVideoEnabled()) {
                settings.setHostVideoOn(false)
                settings.setParticipantVideoOn(false)
            }
            // Join restriction takes priority over password enforcement, and each one switches off
            // the other two options. If neither is enforced, the user's three flags are left
            // unchanged.
            if (OrgConfigProvider.getInstance().getOrganization().getSettings().isJoinRestrictionEnforced()) {
                settings.setJoinRestricted(true)
                settings.setPasswordProtected(false)
                settings.setWaitingRoomEnabled(false)
            } else if (OrgConfigProvider.getInstance().getOrganization().getSettings().isPasswordEnforced()) {
                settings.setJoinRestricted(false)
                settings.setPasswordProtected(true)
                settings.setWaitingRoomEnabled(false)
            }
            // Tags store booleans as the strings "1" and "0". Because the check is `== true`, a
            // null setting becomes "0".
            tags.put(JSONObject().apply {
                put("client_uuid", "API_host_video_on")
                put("name", "API_host_video_on")
                put("string_value", if (settings.getHostVideoOn() == true) "1" else "0")
            })
            tags.put(JSONObject().apply {
                put("client_uuid", "API_participant_video_on")
                put("name", "API_participant_video_on")
                put("string_value", if (settings.getParticipantVideoOn() == true) "1" else "0")
            })
            tags.put(JSONObject().apply {
                put("client_uuid", "API_mute_participants_upon_entry")
                put("name", "API_mute_participants_upon_entry")
                // Written as `!= true`, so a null mute setting also gives "0", the same as the two
                // video tags.
                put("string_value", if (settings.getMuteParticipantsUponEntry() != true) "0" else "1")
            })
            // Null settings default to false, so these three keys are always present whenever
            // settings exist.
            session["auto_recording"] = settings.getAutoRecording() ?: false
            session["is_private"] = settings.getIsPrivate() ?: false
            session["password_protected"] = settings.getPasswordProtected() ?: false
        }
        // The meeting topic and agenda come from the transaction's title and subtitle, not from
        // the details.
        session["topic"] = mBaseObject.getTitle()
        session["agenda"] = mBaseObject.getSubtitle()
        session["timezone"] = TimeZoneUtils.getDefaultTimezoneId()
        session["original_board_id"] = originalBoardId
        session["disable_video"] = !OrgConfigProvider.getInstance().getMeetConfig().isVideoEnabled()
        // In milliseconds: 1800000 lets people join 30 minutes before the scheduled start.
        session["milliseconds_allowed_to_join_before_start"] = 1800000
        val sessionJson = JSONObject()
        // Gson turns the map into a JSON string, which is parsed again into an org.json object so
        // it can be nested inside the JSONArray and JSONObject tree.
        sessionJson.put("session", JSONObject(Gson().toJson(session)))
        val sessions = JSONArray()
        sessions.put(sessionJson)
        val board = JSONObject()
        board.put("sessions", sessions)
        board.put("name", mBaseObject.getTitle())
        board.put("is_flexible", true)
        // Reads the waiting-room flag after the overrides above have been applied, so an enforced
        // join restriction or password sends false.
        board.put("enable_waiting_room", actionDetails?.getSettings()?.getWaitingRoomEnabled() ?: false)
        val request = JSONObject()
        request.put("board", board)
        // Tags are added after the board has been put into the request. The request holds a
        // reference to the same JSONObject, so the tags are still sent.
        board.put("tags", tags)
        super.showProgress()
        // Sends the request with the invitees, the transaction's object id and sequence, and the
        // identifier of the first step's assignee, so the transaction needs at least one step.
        // Success hands the transaction to MeetRequestUtils.onMeetScheduled; failure shows a
        // general error.
        MeetScheduleService.scheduleMeet(
            lifecycleScope,
            request,
            invitees,
            mBaseObject.getObjectId(),
            mBaseObject.getSequence(),
            MemberUtils.getUserIdentifier((mBaseObject as BinderTransaction).getSteps()[0].getAssignee()),
            { _ ->
                super.hideProgress()
                MeetRequestUtils.onMeetScheduled(mBaseObject as BinderTransaction)
            },
            { _, _ ->
                super.hideProgress()
                DialogUtils.showGeneralError(requireContext(), null)
            }
        )
    }

    /**
     * External binders get the advanced-action title, message and plain Edit button; others get
     * the regular edit texts. Close dismisses the dialog, and the positive button opens the
     * editor.
     */
    private fun showEditChoiceDialog() {
        AlertDialogBuilder(requireContext()).run {
            setTitle(if (mBinderObject.isExternal()) R.string.edit_advanced_action else R.string.edit_action)
            setMessage(if (mBinderObject.isExternal()) R.string.edit_advanced_action_message else R.string.edit_action_message)
            setNegativeButton(R.string.Close, null)
            setPositiveButton(if (mBinderObject.isExternal()) R.string.Edit else R.string.edit_action_ok) { d, _ ->
                onEditChoiceConfirmed(d, workflowStepPosition)
            }
        }.show()
    }

    /**
     * Opens NewActionActivity in edit mode with this binder id, the transaction and the step
     * position currently stored in the fragment.
     */
    private fun onEditChoiceConfirmed(d: DialogInterface, workflowStepPosition: Int) {
        startActivity(
            NewActionActivity.createEditIntent(
                requireContext(),
                binderId,
                mBaseObject as BinderTransaction,
                workflowStepPosition
            )
        )
    }

    /**
     * Asks for confirmation before the step is completed; only the positive button acts.
     */
    private fun showConfirmStepDialog() {
        AlertDialogBuilder(requireActivity()).run {
            setTitle(R.string.mark_as_complete)
            setMessage(R.string.mark_as_complete_confirm_message)
            setPositiveButton(R.string.mark_as_complete_ok) { d, _ ->
                onConfirmStepClicked(d)
            }
            setNegativeButton(R.string.Close, null)
        }.show()
    }

    private fun onConfirmStepClicked(d: DialogInterface) {
        // Completes the first step through the presenter. Item 1032 is offered only when there is
        // exactly one step, so this is that step.
        mPresenter.completeStep((mBaseObject as BinderTransaction).getSteps()[0])
    }

    /**
     * A non-empty envelope id loads from the envelope; otherwise the template is used. Only the
     * document's first page is requested. The document id and name are read with !!, so a document
     * without them throws. Thumbnail errors are dropped.
     */
    override fun showThumbnail(
        credentials: Credentials,
        envelopeId: String,
        templateId: String,
        doc: Envelope.Document,
        pageCount: Int,
        thumbIv: ImageView
    ) {
        Log.d(TAG, "loadPageThumbnail: doc=$doc")
        if (!TextUtils.isEmpty(envelopeId)) {
            DocuSignService.loadEnvelopePageThumbnail(
                lifecycleScope,
                envelopeId, credentials, doc.id!!, doc.getName()!!,
                1,
                LoadThumbnailCallback(thumbIv),
                IgnoreErrorCallback
            )
        } else {
            DocuSignService.loadTemplatePageThumbnail(
                lifecycleScope,
                templateId, credentials,
                doc.id!!,
                doc.getName()!!,
                1,
                LoadThumbnailFallbackCallback(thumbIv),
                IgnoreErrorFallbackCallback
            )
        }
    }

    /**
     * Puts the snackbar in the snackbar_container view when the activity has one, otherwise in the
     * activity's content view. It shows the loading-page message for Snackbar.LENGTH_LONG and
     * returns the snackbar already shown.
     */
    fun showDefaultSnackbar(): Snackbar {
        var parent: View? = requireActivity().findViewById(R.id.snackbar_container)
        if (parent == null) {
            parent = requireActivity().findViewById(android.R.id.content)
        }
        return SnackbarUtils.make(
            requireContext(),
            parent,
            AppResources.getString(R.string.loading_page),
            Snackbar.LENGTH_LONG,
            true
        ).apply {
            show()
        }
    }

    /**
     * Uses the same parent lookup as showDefaultSnackbar but shows the given message and passes
     * false where the default one passes true.
     */
    fun showSnackbar(msg: String): Snackbar {
        var parent: View? = requireActivity().findViewById(R.id.snackbar_container)
        if (parent == null) {
            parent = requireActivity().findViewById(android.R.id.content)
        }
        return SnackbarUtils.make(
            requireContext(),
            parent,
            msg,
            Snackbar.LENGTH_LONG,
            false
        ).apply {
            show()
        }
    }

    /**
     * A mocked object, used for workflow templates, never handles back itself; a real transaction
     * defers to the base class.
     */
    override fun canHandleBack(): Boolean {
        return if (isMockedObject()) {
            false
        } else super.canHandleBack()
    }

    /**
     * Lets the base class apply the update first, then passes the same transaction to the view
     * holder if one exists.
     */
    override fun onTransactionUpdated(transaction: BinderTransaction) {
        super.onTransactionUpdated(transaction)
        if (mViewHolder != null) {
            (mViewHolder as ActionDetailsViewHolder).onTransactionUpdated(transaction)
        }
    }

    /**
     * Left empty on purpose, so an empty document list shows nothing extra here.
     */
    override fun onDocumentsEmpty() {}

    /**
     * Left empty on purpose, like onDocumentsEmpty.
     */
    override fun onSetupEmpty() {}


    /**
     * For a mocked object, every base-object update passes the workflow step's temporary board
     * view token to the presenter, so later requests use it. onViewCreated sets the same token
     * from the arguments.
     */
    override fun notifyBaseObjectUpdate() {
        Log.d(TAG, "notifyBaseObjectUpdate mBaseObject = $mBaseObject")
        super.notifyBaseObjectUpdate()
        if (isMockedObject()) {
            mPresenter.setTempBinderViewToken(
                mBaseObject.getWorkflowStep().tmpBoardViewToken
            )
        }
    }

    /**
     * Loading goes through the presenter extension with the preview type read in onCreate and the
     * fragment's arguments, so onCreate must already have run.
     */
    override fun startTransaction() {
        (mPresenter as TransactionContract.PresenterImpl).loadTransaction(
            lifecycleScope,
            workflowPreviewType,
            requireArguments()
        )
    }

    /**
     * The client defaults to the details' owner and the creator to the first step's assignee. In
     * preview type 101 these ids may still hold role placeholders, which are replaced with
     * assigned users from the arguments. Participants are read with !!, so a null list throws.
     */
    override fun onItemsLoaded(participants: List<ContactItem<*>>?) {
        var clientId = actionDetails?.getOwner()?.getUserId()
        val assignee = (mBaseObject as BinderTransaction).getSteps()[0].getAssignee()
        var creatorId = assignee?.getUserId()
        if (workflowPreviewType == 101) {
            // find the substitute users of roles for meet request.
            val bundle = requireArguments()
            // API 33 added the type-safe getParcelable overload; older versions use the deprecated
            // one.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("workflow_assigned_roles", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Parcelable>("workflow_assigned_roles") as? Parcelable
            }
            // The roles map is wrapped with Parceler. If nothing was passed, it unwraps to null
            // and both ids stay as they were.
            val rolesMap: Map<String, UserObjectVO>? = Parcels.unwrap(parcelable)
            rolesMap?.let { map ->
                for (key in map.keys) {
                    // Matching is by substring. For example, a client id "x_manager_y" with key
                    // "manager" is replaced by that role's user id. Each later key is then checked
                    // against the already replaced id.
                    if (!TextUtils.isEmpty(clientId) && clientId!!.contains(key)) {
                        map[key]?.let {
                            clientId = it.toUserObject().getUserId()
                        }
                    }
                    if (!TextUtils.isEmpty(creatorId) && creatorId!!.contains(key)) {
                        map[key]?.let {
                            creatorId = it.toUserObject().getUserId()
                        }
                    }
                }
            }
        }
        startActivity(
            MeetRequestParticipantActivity.createIntent(
                requireContext(), participants!!, clientId, creatorId
            )
        )
    }

    /**
     * Checks the credentials with DocuSign. Error code 2083 also scrolls the list back to the
     * first item; every failure is then passed to the caller unchanged.
     */
    override fun requestShare(
        credentials: Credentials,
        onSuccess: () -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "validateAuth")
        DocuSignService.validateAuth(lifecycleScope, credentials, onSuccess) { errorCode, message ->
            if (errorCode == 2083) {
                mRecyclerView.scrollToPosition(0)
            }
            onFailure(errorCode, message)
        }
    }

    /**
     * Failure handler for emitStartEvent; it only writes a log line. setLoading then shows the
     * error dialog.
     */
    private object EmitStartFailureCallback : (Int, String?) -> Unit {
        override fun invoke(errorCode: Int, message: String?) {
            Log.d(TAG, "emitStartEvent onFailure $errorCode - $message")
        }
    }

    /**
     * Shows a progress indicator and branches on the app name. "Jumio" first commits the action
     * through the presenter, then fetches identity-verification tokens and opens the first one.
     * Every other app is committed through IntegrationAppService. Each callback hides the
     * progress.
     */
    override fun commitFlow(
        customData: JSONObject,
        appName: String?,
        step: Transaction.TransactionStep,
        action: Transaction.ApprovalAction
    ) {
        Log.d(TAG, "createServiceUrl: customData=$customData")
        ProgressUtils.showProgress(requireContext())
        if (appName == "Jumio") {
            // commit directly
            val presenter = mPresenter
            if (presenter != null) {
                (presenter as TransactionContract.PresenterImpl).commitAction(step, action, -1, null, null)
            }
            // The token request carries the "inputs" string from customData (empty if missing),
            // the binder id, the transaction sequence, the step id and the action id.
            val authInput = AuthTokenRequest(
                customData.optString("inputs", ""),
                mBaseObject.getBinderId(),
                mBaseObject.getSequence(),
                step.getStepId(),
                action.id
            )
            IdentityVerificationService.requestAuthTokens(
                lifecycleScope,
                authInput,
                { authTokenList ->
                    val authToken = authTokenList?.firstOrNull()?.getUrl() ?: ""
                    ProgressUtils.hideProgress()
                    if (!TextUtils.isEmpty(authToken)) {
                        ActionUtils.openUrl(
                            requireContext(),
                            authToken
                        )
                    } else {
                        DialogUtils.showGeneralError(
                            requireContext(),
                            null
                        )
                    }
                },
                { _, _ ->
                    ProgressUtils.hideProgress()
                    DialogUtils.showGeneralError(
                        requireContext(),
                        null
                    )
                }
            )
        } else {
            // Identifies the button press by board id, button id, step sequence and transaction
            // sequence, and sends the action's input as a nested object.
            val param = JSONObject().apply {
                put("board_id", mBinderObject.getBoardId())
                put("button_id", action.id)
                // action.input must be the text of a JSON object; otherwise the org.json
                // constructor throws JSONException before anything is sent.
                put("input", JSONObject(action.input))
                put("step_sequence", step.getSequence())
                put("transaction_sequence", mBaseObject.getSequence())
            }
            // If the transaction has no integration service name, the commit is sent with an empty
            // name.
            IntegrationAppService.commitAction(
                lifecycleScope,
                IntegrationData.getServiceName(mBaseObject as BinderTransaction) ?: "",
                param,
                { result: CommitResponse.Result? ->
                    ProgressUtils.hideProgress()
                    // A null result only hides the progress. Otherwise the task's forms, the
                    // task's actions and the result's error are each handled in turn, so a single
                    // result can trigger several of them.
                    if (result != null) {
                        // task
                        val task = result.getTask()
                        if (task != null) {
                            val forms = task.getForms()
                            // A non-empty form list opens IntegrationAppFormActivity at a URL on
                            // the configured server host. The URL names the board, transaction
                            // sequence, step sequence, button id and the FILL_FORM request type.
                            if (forms?.isNotEmpty() == true) {
                                // fill form
                                val url =
                                    "https://" + ServerConfig.getServerHost() + "/web/form/?boardId=" + mBinderObject.getBoardId() +
                                            "&transactionSeq=" + (mBaseObject as BinderTransaction).getSequence() +
                                            "&stepSeq=" + step.getSequence() +
                                            "&buttonId=" + action.id +
                                            "&requestType=FILL_FORM"
                                startActivity(
                                    IntegrationAppFormActivity.createIntent(
                                        requireContext(),
                                        url
                                    )
                                )
                            }
                            // Each task action of type open_url opens its URL, so several browsers
                            // or screens can be opened for one result; other action types are
                            // ignored.
                            val taskActions = task.getActions()
                            if (taskActions != null) {
                                for (taskAction in taskActions) {
                                    if (taskAction.getType() == "open_url") {
                                        ActionUtils.openUrl(
                                            requireContext(),
                                            taskAction.getData().getUrl()
                                        )
                                    }
                                }
                            }
                        }

                        // error
                        result.getError()?.let {
                            // A reported error is shown as an alert with the server's title and
                            // message, even when the task part above has already opened something.
                            DialogUtils.showAlert(
                                requireContext(),
                                it.getTitle(),
                                it.getMessage(),
                                getString(R.string.dialog_ok),
                                null,
                                null,
                                null,
                                true
                            )
                        }
                    }
                },
                { _, _ ->
                    ProgressUtils.hideProgress()
                    DialogUtils.showGeneralError(
                        requireContext(),
                        null
                    )
                }
            )
        }
    }

    /**
     * The loading snackbar is shown before the request. Called with true from the auth launcher
     * once a pending start has been authorized.
     */
    override fun setLoading(isAuthError: Boolean) {
        Log.d(TAG, "emitStartEvent")
        showDefaultSnackbar()
        // Null credentials data is passed as null credentials. isAuthError only selects the
        // success message; failures are logged and shown as a general error.
        DocuSignService.emitStartEvent(
            lifecycleScope,
            mBaseObject.getCredentialsData()
                ?.let { Credentials(it) }, mBaseObject.getBinderId(), mBaseObject.getSequence(),
            {
                // On success the view holder is told the start event was emitted, and a snackbar
                // confirms the result.
                Log.d(TAG, "emitStartEvent onSuccess")
                (mViewHolder as ActionDetailsViewHolder).onStartEventEmitted()
                showSnackbar(
                    getString(
                        if (isAuthError) R.string.auth_success
                        else R.string.Processed_successfully
                    )
                )
            },
            { errorCode, message ->
                EmitStartFailureCallback(errorCode, message)
                DialogUtils.showGeneralError(requireContext(), null)
            }
        )
    }

    /**
     * Inflates action_details into the recycler without attaching it, keeps the view in
     * convertView, and creates the view holder with the arguments and this fragment in each
     * callback role. The holder is attached before it is returned.
     */
    override fun createViewHolder(): TransactionV3ViewHolder {
        val view =
            LayoutInflater.from(getHostActivity()).inflate(R.layout.action_details, mRecyclerView, false)
        convertView = view
        val context = getContext()
        val isExternal = isExternalMode()
        val bundle = requireArguments()
        mViewHolder = ActionDetailsViewHolder(
            context, view, this, this,
            isExternal, this, this, this, bundle
        )
        mViewHolder.attach(this)
        return mViewHolder as TransactionV3ViewHolder
    }

    /**
     * The argument is used as the meeting's scheduled start time. The method returns at once if
     * details or the transaction are missing. Otherwise it gathers invitees and, inside
     * lifecycleScope, decides whether the binder can act as the original board, then calls
     * scheduleMeet.
     */
    override fun onProgress(subApiTaskId: Long) {
        Log.d(TAG, "onMeetRequestConfirmed: ")
        if (actionDetails == null || mBaseObject == null) return
        lifecycleScope.launch {
            val invitees = MeetInvitees()
            val userIds = ArrayList<String>()
            val emails = ArrayList<String>()
            val phoneNumbers = ArrayList<String>()
            val participants = actionDetails!!.getParticipants()
            if (participants != null) {
                for (participant in participants) {
                    // A participant with a user id is added by user id only, and only once. Emails
                    // and phone numbers are not de-duplicated.
                    if (!TextUtils.isEmpty(participant.getUserId())) {
                        // The user id is checked before it is added, so repeated user ids are kept
                        // once while first-seen order is preserved.
                        if (!userIds.contains(participant.getUserId()!!)) {
                            userIds.add(participant.getUserId()!!)
                        }
                    } else if (!TextUtils.isEmpty(participant.getEmail())) {
                        emails.add(participant.getEmail()!!)
                    } else if (!TextUtils.isEmpty(participant.getPhoneNumber())) {
                        phoneNumbers.add(participant.getPhoneNumber()!!)
                    }
                }
            }
            // add the current user
            SessionManager.getInstance().getCurrentUser().getUserId().let {
                // The current user, the details' owner and the first step's assignee are always
                // invited, and each is added only if not already present.
                if (!userIds.contains(it)) {
                    userIds.add(it)
                }
            }
            // add the owner of the details
            actionDetails!!.getOwner()?.let { owner ->
                owner.getUserId()?.let {
                    if (!userIds.contains(it)) {
                        userIds.add(it)
                    }
                }
            }
            // add the assignee of the first step
            (mBaseObject as BinderTransaction).getSteps()[0].getAssignee().getUserId().let {
                // Reads step 0 directly, so a transaction without steps throws here.
                if (!userIds.contains(it)) {
                    userIds.add(it)
                }
            }
            val presenter = mPresenter as TransactionContract.PresenterImpl
            // The presenter turns the collected user ids into binder member entries for the
            // invitation.
            invitees.setUsers(presenter.resolveMembers(userIds, mBinderObject))
            invitees.setEmails(emails)
            invitees.setPhoneNumbers(phoneNumbers)
            // Removed members are left out, so they never count toward the match below.
            val members = mBinderObject.getMembers().filter { !it.isRemoved() }
            // the binder is passed as original board only when its members are the invited users
            val originalBoardId: String =
                if (emails.isEmpty() && phoneNumbers.isEmpty()) {
                    val memberIds = members.map { it.getUserId() }
                    // The comparison uses sets, so order and repeats do not matter: for example,
                    // ids [a, b] and members [b, a, a] match and pass the binder id. Any email or
                    // phone invitee, or any extra or missing member, gives an empty id.
                    if (userIds.toSet() == memberIds.toSet()) {
                        (mBaseObject as BinderTransaction).getBinderId()
                    } else ""
                } else ""
            // The start time is the value onProgress received.
            scheduleMeet(invitees, originalBoardId, subApiTaskId)
        }
    }

    /**
     * A mocked object is opened against the presenter's template binder and template transaction;
     * a real one is opened against the loaded binder and transaction. The two calls pass different
     * viewer flags.
     */
    override fun setTimestampSb(baseObject: BaseObject?) {
        if (isMockedObject()) { // for template
            ObjectViewer.openInTemplate(
                getHostActivity(), mPresenter.getTemplateBinder(), mPresenter.getTemplateTransaction(),
                baseObject, null, true, true, false, isExternalMode(), false, false
            )
        } else {
            ObjectViewer.open(
                getHostActivity(), mBinderObject, mBaseObject, baseObject, null, true, true, false,
                isExternalMode(), true
            )
        }
    }



    override fun onDetailsLoaded(
        details: MeetRequestDetails?,
        items: List<DetailItem>?,
        template: ActionTemplate?,
        canEditTemplate: Boolean,
        isExternal: Boolean,
        participants: List<ContactItem<*>>?,
        canViewParticipants: Boolean
    ) {
        // actionDetails is stored at once, so onProgress can use it even before the posted view
        // update runs.
        actionDetails = details
        // Handler() binds to the calling thread's Looper, so the view update runs as a later
        // message on that same thread.
        Handler().post {
            updateDetailsView(
                details, items, template, canEditTemplate, isExternal, participants, canViewParticipants
            )
        }
    }

    override fun canShowTransactionOptions(): Boolean {
        // A mocked template object never shows transaction options.
        return if (isMockedObject()) false else hasTransactionOptions()
    }

    /**
     * The dialog is told whether this is a workflow step. Its confirm button finishes the whole
     * host activity.
     */
    override fun showCancelDialog() {
        ActionUtils.showCancelConfirmDialog(
            requireContext(), mBaseObject.getWorkflowStep() != null,
            ActionUtils.getActionTypeName(mBaseObject as BinderTransaction)
        )
        { _: DialogInterface?, _: Int -> requireActivity().finish() }
    }

    override fun retryCommit(
        onSuccess: () -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        // The pending service name and token stored on the transaction are sent again. Missing
        // values become empty strings, and the caller's callbacks receive the outcome.
        val serName = IntegrationData.getPendingServiceName(mBaseObject as BinderTransaction) ?: ""
        val serToken = IntegrationData.getPendingToken(mBaseObject as BinderTransaction) ?: ""
        // retry request.
        IntegrationAppService.retryCommit(
            lifecycleScope,
            serName,
            serToken,
            onSuccess,
            onFailure
        )
    }

    /**
     * A meeting request's header (bound, or its picker reloaded) shows the days and times the
     * request offers; the assignee's confirmed pick schedules the meeting with its details
     * (onProgress). Once booked, it shows the meeting it names (meet_board_id).
     */
    override fun onContentChanged() {
        super.onContentChanged()
        val transaction = mBaseObject as? BinderTransaction
        // Only type 40 transactions with a view holder are handled here; other types just get the
        // base behavior.
        if (transaction != null && transaction.getType() == 40 && mViewHolder != null) {
            // The details parsed from custom_data replace actionDetails, so a later onProgress
            // schedules with the current request data.
            val (details, days) = MeetRequestUtils.parse(transaction.getString("custom_data"))
            actionDetails = details
            // An empty or missing meet_board_id gives no meeting item. The view then gets a null
            // meeting and the past flag is false.
            val meet = transaction.getString("meet_board_id").takeIf { !it.isNullOrEmpty() }?.let { UserBinder(it, "") }
                ?.let { MeetItem(Date(it.getScheduledStartTime()), it.getName(), it) }
            (mViewHolder as ActionDetailsViewHolder).updateMeetRequestViews(null, days, meet, false, meet?.isPast() == true, null, true)
        }
    }

    override fun onBaseObjectLoaded() {
        super.onBaseObjectLoaded()
        // Rebuilds the options menu, because every visibility check in onCreateOptionsMenu reads
        // the object that has just been loaded.
        getHostActivity()?.invalidateOptionsMenu()
    }

    /**
     * Downloads a DocuSign document of the envelope, or of the template when there is no envelope.
     */
    override fun downloadFile(
        credentials: Credentials,
        envelopeId: String,
        templateId: String,
        doc: Envelope.Document,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "downloadDSDocument: ")
        // An empty envelope id means the document is downloaded from the template instead.
        if (envelopeId.isNotEmpty()) {
            DocuSignService.downloadEnvelopeDocument(
                lifecycleScope,
                envelopeId,
                credentials,
                doc.id!!,
                doc.getName()!!,
                onSuccess,
                onFailure
            )
        } else {
            DocuSignService.downloadTemplateDocument(
                lifecycleScope,
                templateId,
                credentials,
                doc.id!!,
                doc.getName()!!,
                onSuccess,
                onFailure
            )
        }
    }

    override fun fetchFile(
        credentials: Credentials,
        envelopeId: String,
        body: EnvelopeRequest,
        onSuccess: (EnvelopeResponse) -> Unit,
        onFailure: (Int, String?) -> Unit

    ) {
        // Passes the request body to DocuSign for this envelope and forwards both callbacks
        // unchanged.
        Log.d(TAG, "downloadDSDocument: ")
        DocuSignService.fetchEnvelopeData(
            lifecycleScope,
            credentials,
            envelopeId,
            body,
            onSuccess,
            onFailure
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default -1 applies only when the key is missing; with no arguments at all, the !!
        // throws.
        workflowStepPosition = arguments?.getInt("workflow_step_position", -1)!!
        // preview type
        workflowPreviewType = requireArguments().getInt(
            "workflow_preview_type",
            102
        )
        // Registered here and unregistered in onDestroy, so ActionEvent posts reach
        // onSubscribeEvent for the fragment's whole lifetime.
        EventBus.getDefault().register(this)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        // the menu is only for the regular preview type
        if (workflowPreviewType != 102) return
        super.onCreateOptionsMenu(menu, inflater)

        if (!isExternalMode()) {
            Log.d(TAG, "onCreateOptionsMenu: isOwner=${mBaseObject.getCreator() == SessionManager.getInstance().getCurrentUser().getUserId()}")
            // Item 1034 (edit) is offered for workflow objects that already have content.
            if (WorkflowUtils.isWorkflowObject(mBaseObject) && hasContent()) {
                menu.add(
                    Menu.NONE,
                    1034,
                    1,
                    R.string.edit_action_menu_title
                )
            }
            // Item 1035 lists all submissions of the workflow step when WorkflowUtils allows it.
            if (WorkflowUtils.canViewSubmissions(mBaseObject.getWorkflowStep())) {
                menu.add(
                    Menu.NONE,
                    1035,
                    1,
                    R.string.view_all_submission
                )
            }
            // e-signature options
            if (canShowEnvelopeAction()) {
                // Item 1028 stays available while the transaction is not completed, or when it has
                // content. The span paints the whole title in the danger color.
                if (!mBaseObject.isCompleted() || hasContent()) {
                    val item = menu.add(
                        Menu.NONE,
                        1028,
                        4,
                        R.string.envelope_action
                    )
                    val title = SpannableString(item.title.toString())
                    title.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(requireContext(), R.color.danger)
                        ), 0, title.length, 0
                    )
                    item.title = title
                }
            }

            // transaction options
            if (canShowStepActionMenu()) {
                menu.add(Menu.NONE, 1032, 1, R.string.mark_as_complete_ok)
            }

            if (canShowSendReminder()) {
                menu.add(Menu.NONE, 1029, 1, R.string.send_reminder)
            }

            if (canShowReminderDate()) {
                // Item 1031 keeps the same id; only its title changes, with "change" when a remind
                // time is already set (greater than 0) and "set" otherwise.
                if ((mBaseObject as BinderTransaction).getRemindTime() > 0L) {
                    menu.add(Menu.NONE, 1031, 0, R.string.menu_change_reminder_date)
                } else {
                    menu.add(Menu.NONE, 1031, 0, R.string.menu_set_reminder_date)
                }
            }

            if (canCompleteStepManually()) {
                Log.d(TAG, "onCreateOptionsMenu: can complete it manually.")
                // A workflow step shows the complete-anyway title; other transactions show the
                // force-complete title.
                val title = if (mBaseObject.getWorkflowStep() != null) R.string.complete_anyway else R.string.force_complete
                menu.add(Menu.NONE, 1036, 2, title) // to enable manual complete
            }
        } else {
            // External mode offers only edit, mark as complete and send reminder, each behind the
            // same checks as above.
            if (WorkflowUtils.isWorkflowObject(mBaseObject) && hasContent()) {
                menu.add(Menu.NONE, 1034, 1, R.string.edit_action_menu_title)
            }
            if (canShowStepActionMenu()) {
                menu.add(Menu.NONE, 1032, 1, R.string.mark_as_complete_ok)
            }
            if (canShowSendReminder()) {
                menu.add(Menu.NONE, 1029, 1, R.string.send_reminder)
            }
        }
        // close optionsMenu if it is empty
        if (menu.size() == 0) {
            // Closes the overflow menu when no item was added.
            getHostActivity()?.closeOptionsMenu()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(event: ActionEvent) {
        val eventType = event.getType()
        if (eventType == 221) {
            Log.d(TAG, "onSubscribeEvent: ACTION_REASSIGN_SUCCESS")
            mViewHolder?.refresh()
        } else if (eventType == 228) {
            Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
            getView()?.let {
                SnackbarUtils.show(
                    it, R.string.step_added, -1
                )
            }
        } else if (eventType == 229) {
            Log.d(TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED")
            getView()?.let {
                SnackbarUtils.show(
                    it, R.string.object_edited, -1
                )
            }
        } else if (eventType == 230) {
            Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED")
            getView()?.let {
                SnackbarUtils.show(
                    it, R.string.step_edited, -1
                )
            }
        }
    }


    /**
     * Handles the ids added in onCreateOptionsMenu, plus 1027. Every branch still falls through to
     * the base class, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1027 -> {
                // Completed transactions ignore this item.
                if (!mBaseObject.isCompleted()) {
                    showEnvelopeAction(mBaseObject.getEnvelopeId())
                }
            }
            1028 -> {
                val transaction = mBaseObject
                // Non-envelope transactions go straight to the regular delete dialog. Envelopes
                // first show the envelope delete dialog, whose confirm button calls
                // onDeleteConfirmed.
                if (transaction != null && !(transaction as BinderTransaction).isDeleted()) {
                    if (!mBaseObject.isEnvelopeTransaction()) {
                        ActionUtils.showDeleteDialog(
                            requireContext(),
                            ActionUtils.getActionTypeName(mBaseObject as BinderTransaction)
                        )
                    } else {
                        ActionUtils.showDeleteEnvelopeDialog(
                            requireContext(),
                            mBaseObject.getTitle()
                        )
                        { _: DialogInterface?, _: Int -> onDeleteConfirmed() }
                    }
                } else {
                    Log.w(TAG, "onOptionsItemSelected: MENU_ID_TRANSACTION_DELETE, invalid action object!")
                }
            }
            1029 -> {
                // Sends the reminder through the presenter; if there is none, the item does
                // nothing.
                mPresenter?.sendReminder()
            }
            1031 -> {
                val transaction = mBaseObject
                // Status 30 or a null transaction skips the picker. The picker starts at the
                // current remind time and returns the choice through onRemindDateSelected.
                if (transaction != null && (transaction as BinderTransaction).getStatus() != 30) {
                    ReminderDatePicker.show(
                        getContext(),
                        this,
                        (mBaseObject as BinderTransaction).getRemindTime(),
                        "REMIND_DATE_PICKER",
                        this
                    ) { remindTime -> onRemindDateSelected(remindTime) }
                }
            }
            1032 -> {
                showConfirmStepDialog()
            }
            1034 -> {
                // A mocked template object has no binder of its own, so the editors receive the
                // workflow step's object id instead of binderId. Type 75 opens the envelope
                // editor, and everything else opens the action editor with the step position.
                if (isMockedObject()) {
                    Log.d(
                        TAG,
                        "onOptionsItemSelected: MENU_ID_EDIT_CONTENT, base object not existing"
                    )
                    Log.d(
                        TAG,
                        "onOptionsItemSelected: mocked base object -> $mBaseObject"
                    )
                    val intent =
                        if (mBaseObject != null && (mBaseObject as BinderTransaction).getType() == 75)
                        // DocuSign
                            NewEnvelopeActivity.createEditIntent(
                                requireContext(),
                                mBaseObject.getWorkflowStep().getObjectId(),
                                mBaseObject as BinderTransaction
                            )
                        else NewActionActivity.createEditIntent(
                            requireContext(),
                            mBaseObject.getWorkflowStep().getObjectId(),
                            mBaseObject as BinderTransaction,
                            workflowStepPosition
                        )
                    startActivity(intent)
                } else {
                    // A real type 75 transaction opens the envelope editor directly; other types
                    // ask first through showEditChoiceDialog.
                    if (mBaseObject != null && (mBaseObject as BinderTransaction).getType() == 75) {
                        // DocuSign
                        startActivity(
                            NewEnvelopeActivity.createEditIntent(
                                requireContext(),
                                binderId,
                                mBaseObject as BinderTransaction
                            )
                        )
                    } else {
                        showEditChoiceDialog()
                    }
                }
            }
            1035 ->
                showSubmissions(
                    workflowStepPosition,
                    mBaseObject.getWorkflowStep()
                )
            1036 -> {
                Log.d(TAG, "onOptionsItemSelected: MENU_ID_COMPLETE_STEP")
                // Submits every action of the first step with the MANUAL_COMPLETE_ACTION payload.
                // A step with no actions submits nothing.
                val step = (mBaseObject as BinderTransaction).getSteps()[0]
                for (action in step.getActions()) {
                    submitAction(
                        step,
                        action,
                        20,
                        "{\"type\":\"MANUAL_COMPLETE_ACTION\"}",
                        null
                    )
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar comes from the fragment's layout; isToolbarVisible decides whether it is
        // shown at all.
        mToolbar = findViewById(R.id.toolbar) as MaterialToolbar
        mToolbar.run {
            visibility = if (isToolbarVisible()) View.VISIBLE else View.GONE
            setNavigationOnClickListener { v -> onNavigationClick(v) }
        }
        setHasOptionsMenu(true)
        // use the toolbar as the activity's support action bar
        if (getHostActivity() != null) {
            // Setting the toolbar as the support action bar needs an AppCompatActivity host; the
            // cast and the !! throw for any other host.
            val activity = getHostActivity() as AppCompatActivity?
            activity!!.setSupportActionBar(mToolbar)
            val supportActionBar = (getHostActivity() as AppCompatActivity).supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)

                // Still -1 after onCreate means no position was passed, so it is derived from the
                // binder and the object.
                if (workflowStepPosition == -1) {
                    workflowStepPosition = WorkflowUtils.getStepPosition(
                        mBinderObject, mBaseObject
                    )
                }
                // update the title for workflow step
                val position = workflowStepPosition
                // -1 shows the creator's name and the creation time. Under preview type 102,
                // position 0 gets the workflow title and any other position the step title, e.g.
                // position 2 fills in "2". Other preview types use the preview titles the same
                // way.
                if (position == -1) {
                    val creator = mBaseObject.getCreator()
                    val createdTime = mBaseObject.getCreatedTime()
                    supportActionBar.setTitle(MemberUtils.getDisplayName(creator))
                    supportActionBar.setSubtitle(DateFormatter.formatDateTime(createdTime))
                } else if (workflowPreviewType == 102) {
                    if (position == 0) {
                        supportActionBar.setTitle(getString(R.string.workflow_detail_title))
                    } else {
                        supportActionBar.setTitle(getString(R.string.workflow_step_detail_title, position))
                    }
                } else { // workflow preview
                    if (position == 0) {
                        supportActionBar.setTitle(getString(R.string.workflow_preview_title))
                    } else {
                        supportActionBar.setTitle(
                            getString(
                                R.string.workflow_step_preview_title,
                                position
                            )
                        )
                    }
                }
            }
            setHasOptionsMenu(true)
        }
        // A mocked object is bound to the view holder right away, so template previews show their
        // content without waiting for a load.
        if (mBaseObject != null && mViewHolder != null && isMockedObject()) {
            mViewHolder.bind(mBaseObject)
        }

        // The temporary board view token for a mocked object comes from the arguments; a missing
        // key passes null to the presenter.
        if (isMockedObject()) {
            val binderTempViewToken =
                arguments?.getString(
                    "workflow_step_temp_binder_view_token"
                )
            mPresenter.setTempBinderViewToken(
                binderTempViewToken
            )
        }
    }

    override fun createEnvelope(
        credentials: Credentials,
        templateId: String,
        boardId: String,
        transactionSequence: Long,
        signers: List<EnvelopeDefinition.Signer>,
        title: String,
        description: String,
        onSuccess: (EnvelopeResult) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        // Runs in lifecycleScope, so the work stops when the fragment's lifecycle is destroyed.
        // The service URL is looked up on each call, and both callbacks go to the caller.
        lifecycleScope.launch {
            DocuSignService.createEnvelope(
                DocuSignService.getServiceUrl(),
                templateId,
                boardId,
                transactionSequence,
                signers,
                title,
                description,
                credentials,
                onSuccess,
                onFailure
            )
        }
    }

    override fun doReconnected() {
        // Starts DocuSign OAuth with the current service URL and client id. A successful result
        // comes back to authLauncher, which calls authenticateDocusign.
        lifecycleScope.launch {
            val serviceUrl = DocuSignService.getServiceUrl()
            Log.d(TAG, "doReconnected")
            authLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    AuthProvider.DOCUSIGN,
                    serviceUrl,
                    DocuSignService.getClientId()
                )
            )
        }
    }

    override fun cancelCommit() {
        // Starts OAuth for the integration app named on the transaction. On success authLauncher
        // refreshes adapter item 0, and the log text here does not describe what this method does.
        lifecycleScope.launch {
            val serviceUrl = DocuSignService.getServiceUrl()
            Log.d(TAG, "onViewCreated: connecting...")
            val intent = OAuthActivity.createIntent(
                requireActivity(),
                AuthProvider.INTEGRATION_APP,
                serviceUrl,
                null,
                IntegrationData.getServiceName(mBaseObject as BinderTransaction)
            )
            authLauncher.launch(intent)
        }
    }

    override fun onWorkflowStepUpdated(g: WorkflowStep?) {
        // Only delegates to the base class; authenticateDocusign calls this after new credentials
        // arrive.
        super.onWorkflowStepUpdated(g)
    }

    private class LoadThumbnailCallback(val thumbIv: ImageView) : (String?) -> Unit {
        /**
         * Loads the URL with Glide into the given view, center-cropped with corners rounded to
         * thumbnail_corner_radius. It uses the application context, so the request is not tied to
         * this fragment.
         */
        override fun invoke(url: String?) {
            val options = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(AppResources.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)))
            Glide.with(AppResources.getContext()).load(url).apply(options).into(thumbIv)
        }
    }

    // thumbnail errors are ignored
    private object IgnoreErrorCallback : (Int, String?) -> Unit {
        override fun invoke(errorCode: Int, message: String?) {
        }
    }

    private class LoadThumbnailFallbackCallback(val thumbIv: ImageView) : (String?) -> Unit {
        /**
         * Same loading as LoadThumbnailCallback; showThumbnail uses this one for template pages.
         */
        override fun invoke(url: String?) {
            val options = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(AppResources.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)))
            Glide.with(AppResources.getContext()).load(url).apply(options).into(thumbIv)
        }
    }

    // thumbnail errors are ignored
    private object IgnoreErrorFallbackCallback : (Int, String?) -> Unit {
        override fun invoke(errorCode: Int, message: String?) {
        }
    }
}
