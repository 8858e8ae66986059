/*
 * Renders one workflow action as a list card: title, icon, assignee, due date, duration,
 * attachments, error banner, meeting-request picker and action buttons, all chosen by the action's
 * numeric type and status and by a preview mode read from the fragment arguments. onBindViewHolder
 * binds the superclass part first, then the banner, type-specific details, title, icon and group
 * hint, while overridden hooks such as updateActionButtons, setTransactionAttachment,
 * updateStepStatus and updateDueDate fill in the rest. A button tap goes through onActionClick,
 * which runs an authentication check before handleActionClick dispatches by type to listeners,
 * callbacks or new screens. Click-time state (mDoActionStep, selectedActionItem, mDoActionView,
 * assignedAction, statusShown) is stored on the holder and read later by onAcknowledged,
 * onAttachmentsRead and updateStepStatus when the result comes back.
 */
package com.belrazo.binder.ui.action

import acknowledgement.AcknowledgeReviewFragment
import actions.ActionIconHolder
import icon.ActionIconLoader
import actions.ActionTypeMapper
import actions.IntegrationInfo
import adapter.ItemAdapter
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import app.core.AppContext
import browser.BrowserConfig
import com.google.gson.Gson
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.LoadingIndicator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.ViewType
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.browser.BrowserActivity
import com.belrazo.mepsdk.widget.AvatarBinder
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.contacts.ContactItem
import core.Core
import dialog.AlertDialogBuilder
import we.Credentials
import model.DocumentList
import app.docusign.model.RecipientViewRequest
import app.model.Attendee
import app.model.Binder2
import app.model.BinderObject
import app.filelist.FileItem
import app.pdfform.MeetItem
import entity.Reference
import app.model.Transaction
import entity.UserObject
import filerequest.FileRequestUploadFilesFragment
import app.links.DialogUtils
import app.links.FeatureChecks
import flow.UserFlags
import app.docusign.DocuSignClient
import app.meet.BinderInteractor
import app.meet.ResultCallback
import app.meet.SessionManager
import launch.LaunchParams
import meet.Availability
import meet.FreeTimeInfo
import org.json.JSONObject
import parcel.ParcelUtils
import res.Attrs
import res.Colors
import res.Drawables
import res.Ids
import res.Layouts
import res.Plurals
import config.Strings
import com.belrazo.binder.ui.flow.transaction.detail.ActionItem
import com.belrazo.binder.ui.flow.transaction.detail.TransactionV3ViewHolder
import theme.ThemeColors
import transaction.TransactionViewHolder
import app.util.BinderActionUtil
import app.util.BinderUtil
import app.util.DateFormatUtils
import app.util.UserNameUtil
import java.util.Calendar
import java.util.regex.Pattern

/**
 * This is used to display action details
 */
class ActionDetailsViewHolder(
    context: Context?,
    itemView: View?,
    onItemClickListener: ItemAdapter.OnItemClickListener?,
    transactionButtonActionsListener: TransactionViewHolder.Listener?,
    isFromOverView: Boolean,
    dsCallback: FileActionCallbacks?,
    serviceIntegrationCallback: FlowActionCallbacks?,
    meetRequestCallback: CommitListener?,
    fragmentArgs: Bundle
) : TransactionV3ViewHolder(
    context,
    itemView,
    onItemClickListener,
    transactionButtonActionsListener,
    isFromOverView
), ActionItem {

    /**
     * Owner-supplied callbacks. Every use of these three goes through a safe call, so passing null
     * turns the matching DocuSign, integration or meeting-request actions into silent no-ops
     * rather than crashes.
     */
    private val docuSignCallback = dsCallback
    private val integrationCallback = serviceIntegrationCallback
    private val meetRequestCallback = meetRequestCallback
    /**
     * Kept for later reads of "workflow_preview_type", "workflow_assigned_roles" and
     * "workflow_role_labels"; the role maps are unwrapped again on each bind rather than cached.
     */
    private val fragmentArgs = fragmentArgs
    /**
     * Becomes true once updateStepStatus has shown the completed or failed badge. While true, the
     * badge is not shown again and animateButtonWidth does not put the processing spinner over it;
     * resetDoActionState and resetDoActionStateDelayed set it back to false.
     */
    private var statusShown = false

    /**
     * View lookups below are nullable because the same holder class may be bound to layouts that
     * lack some of these ids; most uses go through safe calls.
     */
    private val summaryView: TextView?
    private val groupHintView: TextView?

    private val errorView: TextView?
    private val iconView: ImageView?

    private val detailsContainer: View?

    private val attachmentContainer: LinearLayout?
    private val previewView: TextView?

    private val descriptionView: TextView?

    private val hintView: TextView?
    private val responseView: TextView?

    private val customLayout: LinearLayout

    /**
     * Set only for a type-40 confirm button in updateActionButtons. The time picker listener in
     * updateMeetRequestViews enables it and stores the chosen timestamp as its tag, which
     * handleActionClick later reads back as a Long.
     */
    private var confirmButton: Button? = null

    /**
     * Shown only when updateDuration receives a positive value.
     */
    private val durationView: AppCompatTextView?

    var actionLocked = false

    /**
     * itemView is asserted non-null here, so the holder cannot be built without a view; all ids
     * are resolved once and reused on every bind.
     */
    init {
        summaryView = itemView!!.findViewById(Ids.tv_action_title)
        groupHintView = itemView.findViewById(Ids.tv_group_hint)
        errorView = itemView.findViewById(Ids.tv_error)
        iconView = itemView.findViewById(Ids.iv_action_icon)
        detailsContainer = itemView.findViewById(Ids.layout_details)
        attachmentContainer = itemView.findViewById(Ids.layout_attachments)
        previewView = itemView.findViewById(Ids.tv_preview)
        descriptionView = itemView.findViewById(Ids.tv_description)
        hintView = itemView.findViewById(Ids.tv_hint)
        responseView = itemView.findViewById(Ids.tv_response)
        // Defaults to 102 when the argument is absent. Mode 102 is the only one that shows
        // not-started banners, modes 100 and 101 get disabled placeholder buttons in
        // onBindViewHolder, and bindAssignee switches its whole behaviour on this value.
        mWorkflowPreviewType = fragmentArgs.getInt("workflow_preview_type", 102)
        // Tapping the preview line opens the form in preview mode; see openFormPreview for how
        // mode 100 changes the intent.
        previewView?.setOnClickListener {
            openFormPreview(this)
        }
        // The response link's meaning is left entirely to the item click listener;
        // setTransactionAttachment decides whether the link is visible.
        responseView?.setOnClickListener {
            mItemClickListener?.onResponseClick()
        }
        customLayout = itemView.findViewById(Ids.custom_layout)
        durationView = itemView.findViewById(Ids.tv_duration)
    }

    /**
     * Adds one row for a document of a type-75 action before any attachments exist. The row is
     * attached to the container first and then filled in. A tap checks the DocuSign connection and
     * only then opens the document. Both failure callbacks hide the loading indicator and send
     * error code 2083 to the disconnected banner, and any other code to a generic error.
     */
    private fun showThumbnailRow(
        document: DocumentList.Document,
        envelopeId: String,
        templateId: String,
        credentials: Credentials
    ) {
        // Inflating with a null parent drops the root's XML layout params, so the row takes the
        // container's default params when added.
        val buttonRootView = LayoutInflater.from(mContext).inflate(Layouts.item_action_attachment, null)
        transactionAttachmentsContainer.addView(buttonRootView)
        val nameTv = buttonRootView.findViewById<TextView>(Ids.tv_item_name)
        val subtitleTv = buttonRootView.findViewById<TextView>(Ids.tv_item_subtitle)
        val thumbIv = buttonRootView.findViewById<ImageView>(Ids.iv_item_thumb)
        subtitleTv.setVisibility(View.VISIBLE)
        // The subtitle is a fixed dash because the document list carries no per-document detail
        // that is shown here.
        subtitleTv.setText("-")
        nameTv.setText(document.getName())
        buttonRootView.setOnClickListener {
            // The indicator is shown before the connection check and must be hidden on every path:
            // the success branch hides it only inside openDocument's own success callback, and
            // both error branches hide it first.
            LoadingIndicator.show(mContext)
            docuSignCallback?.checkConnection(credentials, {
                docuSignCallback?.openDocument(credentials, envelopeId, templateId, document, {
                    LoadingIndicator.hide()
                }, { errorCode, _ ->
                    LoadingIndicator.hide()
                    if (errorCode == 2083) {
                        showDisconnectedError(credentials)
                    } else {
                        AndroidUtils.showGenericError(mContext)
                    }
                })
            }, { errorCode, _ ->
                LoadingIndicator.hide()
                if (errorCode == 2083) {
                    showDisconnectedError(credentials)
                } else {
                    AndroidUtils.showGenericError(mContext)
                }
            })
        }
        // The thumbnail is requested right away, independent of any tap, and the callback writes
        // it into thumbIv with the extra argument 1.
        docuSignCallback?.loadDocumentThumbnail(credentials, envelopeId, templateId, document, 1, thumbIv)
    }

    /**
     * Builds one action button from the filled or outlined layout. Width 0 with weight 1 makes
     * every button in a horizontal row share the free width equally, with 8dp on each side.
     * Example: two buttons in a 600px row at density 3 each get (600 - 4*24)/2 = 252px.
     */
    private fun createActionButton(useFilledButton: Boolean, isEnabled: Boolean): Button {
        val buttonLayout = if (useFilledButton) Layouts.action_button_filled else Layouts.action_button_outlined
        val button = LayoutInflater.from(mContext).inflate(buttonLayout, null, false)
            .findViewById<Button>(Ids.btn_action)
        // dpToPx converts using the application context's density, so 8dp becomes 24px on a
        // density-3 screen.
        val margin = ActivityNavigator.dpToPx(AppContext.getContext(), 8f)
        val params = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        params.setMargins(margin, 0, margin, 0)
        button.setLayoutParams(params)
        button.setEnabled(isEnabled)
        return button
    }

    /**
     * Ends the tap-to-processing transition. With z1 true (the path used by onAcknowledged), the
     * button row is hidden at once. With z1 false, the tapped button first grows from its width w
     * to 2*(w+8dp) over 500ms, and only then is the row hidden. In both cases the processing
     * spinner starts unless a status badge is already on screen.
     */
    private fun animateButtonWidth(b: View, z1: Boolean) {

        if (z1) {
            actionsView.setVisibility(View.GONE)
            if (!this.statusShown) {
                processingView.setVisibility(View.VISIBLE)
                processingView.startProcessing()
            }
        } else {

            // These weighted params are restored on the button when the animation ends, because
            // applyAnimatedWidth overwrites its width on every frame.
            val margin = ActivityNavigator.dpToPx(AppContext.getContext(), 8f)

            val params = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            params.setMargins(margin, 0, margin, 0)

            val margin2 = ActivityNavigator.dpToPx(AppContext.getContext(), 8f)
            // Example: a 200px button at density 3 has margin2 = 24, so width = 224 and the
            // animation runs from 200 to 448px.
            val width = b.getWidth() + margin2
            val maxWidth = width * 2
            val animator = ValueAnimator.ofInt(b.getWidth(), maxWidth)
            animator.setDuration(500)
            animator.addUpdateListener { animation -> applyAnimatedWidth(b, animation) }
            animator.start()

            // All real work is in onAnimationEnd; the other overrides only forward to the
            // adapter's empty defaults.
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    actionsView.setVisibility(View.GONE)

                    // The row is already GONE here, so restoring the weighted params only matters
                    // when the same button view is shown again.
                    b.setLayoutParams(params)

                    // statusShown can become true while the 500ms animation runs, if
                    // updateStepStatus already showed the result; checking it here keeps the
                    // spinner from covering the badge.
                    if (!this@ActionDetailsViewHolder.statusShown) {
                        processingView.setVisibility(View.VISIBLE)
                        processingView.startProcessing()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                }

                override fun onAnimationPause(animation: Animator) {
                    super.onAnimationPause(animation)
                }

                override fun onAnimationRepeat(animation: Animator) {
                    super.onAnimationRepeat(animation)
                }

                override fun onAnimationResume(animation: Animator) {
                    super.onAnimationResume(animation)
                }

                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                }
            })

        }
    }


    /**
     * Called on each animation frame. It writes the current animated int straight into the view's
     * existing layout params and asks for a new layout; it does not replace the params object.
     */
    private fun applyAnimatedWidth(btnView: View, animation: ValueAnimator) {
        val animatedValue = animation.getAnimatedValue() as Int
        val param = btnView.getLayoutParams()
        param.width = animatedValue
        btnView.requestLayout()
    }

    /**
     * True only for a type-75 action while the shared DocuSign client reports no connection and
     * the credentials stored in the action's data belong to the signed-in user. Any other type,
     * missing data or a different owner gives false.
     */
    private fun isDisconnectedForCreator(): Boolean {
        val transaction = mBaseObject
        if (transaction != null && transaction.getType() == 75 && !DocuSignClient.instance.isConnected()) {
            val data = mBaseObject.getDataJson()
            if (data != null && Credentials(data).userId == SessionManager.getInstance().getCurrentUser().getUserId()) {
                return true
            }
        }
        return false
    }

    /**
     * Dispatches a tapped button by action type after runWithAuthCheck has passed. Several
     * branches store the step, action and view on the holder, because the outcome arrives later
     * through onAcknowledged, onAttachmentsRead or updateStepStatus and must know which step was
     * acted on.
     */
    private fun handleActionClick(
        button: Button,
        transaction: Transaction,
        step: Transaction.TransactionStep,
        action: Transaction.ApprovalAction
    ) {
        when (mBaseObject.getType()) {
            // Setting assignedAction and mDoActionStep before calling the listener lets
            // updateStepStatus show the approved or failed badge when this step's status changes.
            // A decline is reported as user action 30, and anything else as 20.
            10 -> {
                assignedAction = true
                mDoActionStep = step
                animateButtonWidth(button, false)
                val userAction = if (action.type == "ACTION_TYPE_DECLINE") 30 else 20
                mTransactionButtonActionsListener?.onDoAction(step, action, userAction, null, null)
            }
            // The step, action and button are stored here, but no action is sent yet. If the first
            // action needs reading and the transaction has references, the review screen opens and
            // its result comes back through onAcknowledged or onAttachmentsRead. Otherwise the
            // item listener is told, and it is expected to lead back to onAcknowledged.
            20 -> {
                mDoActionStep = step
                selectedActionItem = action
                mDoActionView = button
                if (step.getActions().get(0).readRequired) {
                    val references = transaction.getReferences()
                    if (!references.isEmpty()) {
                        openAcknowledgeScreen()
                        return
                    }
                }
                notifyActionPerformed()
            }
            30 -> {
                // On the first step of a type-30 action, the more button (told apart by its id)
                // reports user action 20, while the main button opens the upload screen. On later
                // steps the button collapses into the spinner and reports a reopen or a normal
                // action.
                if (transaction.getSteps().indexOf(step) == 0) {

                    if (button.getId() == Ids.btn_action_more) {
                        mTransactionButtonActionsListener?.onDoAction(step, action, 20, null, null)
                    } else {
                        openDestinationBinder()
                    }

                } else {
                    assignedAction = true
                    mDoActionStep = step
                    animateButtonWidth(button, false)
                    if (action.type == "ACTION_TYPE_REOPEN") {
                        mTransactionButtonActionsListener?.onReopen(transaction.getSteps(), action)
                    } else {
                        mTransactionButtonActionsListener?.onDoAction(step, action, 20, null, null)
                    }
                }
            }
            40 -> {
                if (action.type == "ACTION_TYPE_CONFIRM") {
                    // The tag is the timestamp stored by the time picker listener in
                    // updateMeetRequestViews, the same callback that enables this button, so it is
                    // read as a Long.
                    this.meetRequestCallback?.confirmTime(button.getTag() as Long)
                }
            }
            50 -> {
                if (action.type == "ACTION_TYPE_FILL_FORM") {
                    val intent = FormActivity.newIntent(
                        mContext,
                        ViewType.FORM_FILLING, null,
                        transaction
                    )
                    mContext.startActivity(intent)
                }
            }
            // The network is checked before any loading indicator is shown, so an offline tap only
            // shows the network alert. After that, the indicator stays up until
            // startDocuSignSigning's callbacks or the connection failure branch hide it.
            75 -> {
                if (action.type == "ACTION_TYPE_SIGN") {
                    if (!AndroidUtils.isNetworkAvailable(mContext)) {
                        Log.d(TAG, "TRANSACTION_TYPE_DOCUSIGN, network unavailable")
                        AndroidUtils.showNetworkAlert(mContext, null)
                        return
                    }

                    val data = transaction.getDataJson()
                    if (data != null) {
                        LoadingIndicator.show(mContext)
                        val credentials = Credentials(data)
                        docuSignCallback?.checkConnection(credentials, {
                            // The envelope id comes from the action's data JSON; optString returns
                            // an empty string rather than null when the key is missing.
                            startDocuSignSigning(credentials, data.optString("envelope_id"), RecipientViewRequest())
                        }, { errorCode, _ ->
                            LoadingIndicator.hide()
                            if (errorCode == 2083) {
                                showDisconnectedError(credentials)
                            } else {
                                AndroidUtils.showGenericError(mContext)
                            }
                        })
                    }
                }
            }
            77 -> {
                if (action.type == "ACTION_TYPE_LAUNCH") {
                    // The launch parameters combine binder, client and assignee details with the
                    // workflow sequence and revision. sequence.toString() produces the text "null"
                    // when there is no workflow step.
                    val assignee = step.getAssignee()
                    val sequence =
                        if (transaction.getWorkflowStep() != null) transaction.getWorkflowStep().sequence else null
                    val revision = transaction.getRevision()
                    val launchParams = LaunchParams(
                        transaction.getBinderId(),
                        transaction.getBinderObject().getClientUuid(),
                        transaction.getBinderObject().getEmailAddress(),
                        sequence.toString(),
                        assignee.getUniqueId(),
                        assignee.getFirstName(),
                        assignee.getLastName(),
                        assignee.getEmail(),
                        assignee.getPhoneNum(),
                        assignee.getJobTitle(),
                        revision.toString()
                    )
                    // FeatureChecks fills the action's custom data with these parameters to
                    // produce the data handed to onLaunch.
                    val launchData = FeatureChecks.resolveLaunchData(transaction.getCustomData(), launchParams)
                    // A multi-step launch reports user action 20, and a single-step launch reports
                    // -1.
                    val userAction = if (transaction.getSteps().size > 1) 20 else -1
                    mTransactionButtonActionsListener?.onLaunch(step, action, userAction, launchData)
                    return
                }

                // Reached only when the action is not a launch, because the launch branch returns
                // above.
                if (action.type == "ACTION_TYPE_COMPLETE") {
                    mTransactionButtonActionsListener?.onDoAction(step, action, 20, null, null)
                }
            }
            78 -> {
                Log.d(TAG, "onActionButtonClick: from integration")
                // config is asserted non-null inside doIntegration, so the failure, if any,
                // happens only when the action actually runs, after the consent dialog for the
                // special provider.
                val config = transaction.getIntegrationConfig()

                val doIntegration: () -> Unit = {
                    integrationCallback?.doIntegrationAction(config!!, mBaseObject.getProviderId(), step, action)
                }

                // For this one provider id, the action runs only after the user accepts a consent
                // dialog. Cancel does nothing, and the neutral button opens the provider's privacy
                // policy in an external viewer without running the action.
                if (transaction.getProviderId() == "Jumio") {
                    AlertDialogBuilder(mContext)
                        .setMessage(Strings.jumio_consent_message)
                        .setPositiveButton(Strings.action_continue) { _, _ ->
                            doIntegration()
                        }
                        .setNegativeButton(Strings.cancel, null)
                        .setNeutralButton(Strings.privacy_policy) { _, _ ->
                            mContext.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://www.jumio.com/legal-information/privacy-policy/jumio-corp-privacy-policy-for-online-services/")
                                )
                            )
                        }
                        .show()
                } else {
                    doIntegration()
                }

            }
            79 -> {
                assignedAction = true
                mDoActionStep = step
                animateButtonWidth(button, false)
                // For type 79 a reopen is reported as user action 50, and any other action as 20;
                // like type 10, it collapses the button and marks assignedAction so a badge can
                // follow.
                val userAction = if (action.type == "ACTION_TYPE_REOPEN") 50 else 20
                mTransactionButtonActionsListener?.onDoAction(step, action, userAction, null, null)
            }
        }
    }

    /**
     * Opens the acknowledgement review screen in a stack activity. It passes a parcel-wrapped copy
     * of the action, the overview flag, and, when the stored step has any, the read attachments
     * recorded for its assignee, so files already read can be shown as such.
     */
    private fun openAcknowledgeScreen() {
        val bundle = Bundle()

        var vo = BinderTransactionVO()
        vo.copyFrom(mBaseObject)
        bundle.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo))
        bundle.putBoolean("extra_is_from_transaction_overview", this.isFromTransactionOverview)

        val step = mDoActionStep
        if (step != null) {
            val customData = step.getStepCustomData()
            val assigneeId = mDoActionStep.getAssignee().getUserId()
            // This reads the read-attachments entry for the assignee from the step's custom data;
            // onAttachmentsRead and onAcknowledged write it back with putReadAttachments.
            val value = FeatureChecks.getReadAttachments(customData, assigneeId)
            if (value.length > 0) {
                bundle.putString("extra_is_acknowledge_read_attachments", value)
            }
        }
        ActivityNavigator.startFragment(
            mContext, MXStackActivity::class.java,
            AcknowledgeReviewFragment::class.java.getName(), bundle
        )
    }

    /**
     * Opens the file upload screen for a type-30 first step, passing a wrapped copy of the action
     * and its binder id as the upload destination.
     */
    private fun openDestinationBinder() {
        val bundle = Bundle()

        val vo = BinderTransactionVO()
        vo.copyFrom(mBaseObject)
        bundle.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo))
        bundle.putString("dest_binder_id", mBaseObject.getBinderId())

        ActivityNavigator.startFragment(
            mContext, MXStackActivity::class.java,
            FileRequestUploadFilesFragment::class.java.getName(), bundle
        )
    }

    /**
     * Defaults to running the action again; the generic DocuSign error banner calls it with false
     * instead. What the flag changes is up to the callback.
     */
    fun retryActionForDocuSign(execute: Boolean = true) {
        Log.d(TAG, "retryActionForDocuSign")
        this.docuSignCallback?.retryAction(execute)
    }


    /**
     * Opens the submitted form in response view mode for the bound action; the holder argument is
     * not read.
     */
    private fun openFormResponse(holder: ActionDetailsViewHolder) {
        val intent = FormActivity.newIntent(mContext, ViewType.RESPONSE, null, mBaseObject)
        mContext.startActivity(intent)
    }

    /**
     * Runs 500ms after a type-30 action shows its spinner. It clears the click state, hides the
     * status and action rows, and lets updateViews rebuild the card from the current data.
     */
    private fun resetDoActionState(holder: ActionDetailsViewHolder) {
        holder.assignedAction = false
        holder.statusShown = false

        holder.statusView.setVisibility(View.GONE)
        holder.actionsContainer.setVisibility(View.GONE)

        holder.updateViews()
    }

    /**
     * The same reset, scheduled 3000ms after a completed or failed badge appears, so the badge
     * stays readable before the card is rebuilt.
     */
    private fun resetDoActionStateDelayed(holder: ActionDetailsViewHolder) {
        holder.assignedAction = false
        holder.statusShown = false

        holder.statusView.setVisibility(View.GONE)
        holder.actionsContainer.setVisibility(View.GONE)

        holder.updateViews()
    }


    /**
     * Builds disabled placeholder buttons that show what the action will ask for before it can be
     * acted on. It is used for not-started actions and in preview modes 100 and 101. Every button
     * made here is disabled and gets no click listener; the button text and layout follow the
     * action type.
     */
    private fun buildActionButtons() {

        actionsContainer?.setVisibility(View.VISIBLE)
        actionsView?.setVisibility(View.VISIBLE)
        // One params object is shared by the single main button of each type; type 78 non-special
        // and type 77 create their own.
        val margin = ActivityNavigator.dpToPx(AppContext.getContext(), 8f)
        val params = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        params.setMargins(margin, 0, margin, 0)

        when (mBaseObject.getType()) {
            10 -> {
                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.action_button_filled, null,
                    false
                )
                val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                button.setEnabled(false)
                button.setText(Strings.approve)
                actionsView.addView(buttonRootView)

                button.setLayoutParams(params)
            }
            20 -> {
                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.action_button_filled, null,
                    false
                )
                val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                button.setEnabled(false)
                val steps = mBaseObject.getSteps()
                // The label depends only on the first step's first action: "review and
                // acknowledge" when it needs reading, otherwise "acknowledge". An empty step or
                // action list falls back to "acknowledge".
                if (steps.isNotEmpty()) {
                    val stepActions = steps[0].getActions()
                    if (stepActions.isNotEmpty()) {
                        if (stepActions[0].readRequired) {
                            button.setText(Strings.review_and_acknowledge)
                        } else {
                            button.setText(Strings.acknowledge)
                        }
                    } else {
                        button.setText(Strings.acknowledge)
                    }
                } else {
                    button.setText(Strings.acknowledge)
                }
                button.setLayoutParams(params)
                actionsView.addView(buttonRootView)
            }
            30 -> {
                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.action_button_filled, null,
                    false
                )
                val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                button.setEnabled(false)
                button.setText(Strings.upload)
                button.setLayoutParams(params)
                actionsView.addView(buttonRootView)

                // Multi-step upload actions also get the more button, with no custom layout
                // params.
                if (mBaseObject.getSteps().size > 1) {
                    val buttonRootView_2 = LayoutInflater.from(mContext).inflate(
                        Layouts.action_button_more, null,
                        false
                    )
                    val button_2 = buttonRootView_2.findViewById<Button>(Ids.btn_action_more)
                    button_2?.setEnabled(false)
                    actionsView.addView(buttonRootView_2)
                }
            }
            40 -> {
                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.action_button_filled, null,
                    false
                )
                val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                button.setEnabled(false)
                button.setText(Strings.confirm)
                actionsView.addView(buttonRootView)

                button.setLayoutParams(params)
            }
            50 -> {
                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.action_button_filled, null,
                    false
                )
                val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                button.setEnabled(false)
                button.setText(Strings.fill_form)
                button.setLayoutParams(params)
                actionsView.addView(buttonRootView)

            }
            // No sign button is shown when the first step is of step type 100 and the current user
            // is its assignee. In preview mode 101 the same applies when an assigned-role key is
            // found inside the assignee's id and that role maps to the current user. Example:
            // assignee id "role_7_x" contains key "role_7", whose user is me, so the method
            // returns without a button.
            75 -> {
                val transaction = mBaseObject
                if (transaction != null) {
                    val steps = transaction.getSteps()
                    if (steps != null && !steps.isEmpty()) {
                        val step = steps[0]
                        if (step.getType() == 100) {
                            val user = step.getAssignee()
                            if (user != null && user.isMyself()) return

                            if (mWorkflowPreviewType == 101) {
                                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                                    fragmentArgs.getParcelable("workflow_assigned_roles", Parcelable::class.java)
                                } else {
                                    fragmentArgs.getParcelable<Parcelable>("workflow_assigned_roles")
                                }
                                val roles = ParcelUtils.unwrap<Map<String, UserObjectVO>>(parcelable)
                                if (roles != null) {
                                    for (key in roles.keys) {
                                        if (!TextUtils.isEmpty(user?.getUserId())) {
                                            if (user?.getUserId()?.contains(key) == true) {
                                                val vo = roles[key]
                                                if (vo != null && vo.toUserObject().isMyself()) {
                                                    return
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.action_button_filled, null,
                    false
                )
                val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                button.setEnabled(false)
                button.setText(Strings.sign)
                button.setLayoutParams(params)
                actionsView.addView(buttonRootView)
            }
            77 -> {
                val steps = mBaseObject.getSteps()
                if (!steps.isEmpty()) {
                    // Only launch actions get a button, filled and labelled with the action's own
                    // label; completion and other actions are left out of the preview.
                    for (stepAction in steps[0].getActions()) {
                        if (stepAction.type == "ACTION_TYPE_LAUNCH") {
                            val button = createActionButton(true, false)
                            button.setText(stepAction.label)
                            actionsView.addView(button)
                        }
                    }
                }
            }
            78 -> {
                // The special provider gets one fixed "verify ID" button. Other providers get one
                // button per action of the first step, laid out in a row when there are at most
                // two and stacked at full width otherwise, filled only for "branding" style.
                if (mBaseObject.getProviderId() == "Jumio") {
                    val buttonRootView = LayoutInflater.from(mContext).inflate(
                        Layouts.action_button_filled, null,
                        false
                    )
                    val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                    button.setEnabled(false)
                    button.setText(Strings.verify_id)
                    actionsView.addView(buttonRootView)

                    button.setLayoutParams(params)
                } else {
                    val steps = mBaseObject.getSteps()
                    if (steps.isNotEmpty()) {
                        val isSingle = steps[0].getActions().size <= 2
                        actionsView.setOrientation(if (isSingle) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL)
                        for (stepAction in steps[0].getActions()) {
                            val buttonLayout = if (TextUtils.equals(stepAction.style, "branding")) {
                                Layouts.action_button_filled
                            } else {
                                Layouts.action_button_outlined
                            }
                            val buttonRootView = LayoutInflater.from(mContext).inflate(
                                buttonLayout,
                                null,
                                false
                            )
                            val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                            val marginLocal = ActivityNavigator.dpToPx(AppContext.getContext(), 8f)
                            val buttonParams: LinearLayout.LayoutParams
                            if (isSingle) {
                                buttonParams = LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f
                                )
                                buttonParams.setMargins(marginLocal, 0, marginLocal, 0)
                            } else {
                                buttonParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                buttonParams.setMargins(marginLocal, marginLocal, marginLocal, marginLocal)
                            }

                            button.setLayoutParams(buttonParams)
                            button.setEnabled(false)
                            // The action is stored as the tag even though no listener is attached
                            // here.
                            button.setTag(stepAction)
                            button.setText(stepAction.label)
                            actionsView.addView(buttonRootView)
                        }
                    }
                }
            }
            79 -> {
                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.action_button_filled, null,
                    false
                )
                val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                button.setEnabled(false)
                button.setText(Strings.done)
                actionsView.addView(buttonRootView)
                button.setLayoutParams(params)
            }
        }
    }

    /**
     * Shows the DocuSign disconnected banner and hides attachments and buttons, since neither
     * works without the connection. The credential owner gets a reconnect link. Other non-client
     * members see who has to reconnect and with which email. Clients only see a no-access message.
     * Null credentials change nothing.
     */
    private fun showDisconnectedError(credentials: Credentials?) {
        if (credentials != null) {
            attachmentsSection?.setVisibility(View.GONE)
            actionsContainer?.setVisibility(View.GONE)
            if (credentials.userId == SessionManager.getInstance().getCurrentUser().getUserId()) {
                val msg = mContext.getString(Strings.docusign_creator_disconnected, credentials.email)
                showErrorMessage(msg, mContext.getString(Strings.reconnect)) {
                    docuSignCallback?.reconnect()
                }
            } else {
                if (!SessionManager.getInstance().getCurrentUser().isClient()) {
                    // A fresh BinderObject set to the action's binder id is used only to look up
                    // the binder's members and find the credential owner by user id.
                    val binderObject = BinderObject()
                    binderObject.setObjectId(mBaseObject.getBinderObjectId())
                    val user = binderObject.getMembers(true).find { credentials.userId == it.getUserId() }
                    val msg = mContext.getString(
                        Strings.docusign_disconnected,
                        UserNameUtil.getDisplayName(user),
                        credentials.email
                    )
                    showErrorMessage(msg)
                    return
                }
                val msg = mContext.getString(Strings.docusign_no_access)
                showErrorMessage(msg)
            }
        }
    }

    /**
     * Handles the auth error stored in the action's data. The owner first has the connection
     * checked: if it holds, a retry link is shown; if the check fails with 2083, a reconnect link
     * is shown; any other failure code shows no banner. Clients see who needs to re-authorize, and
     * other members get the internal error with a retry link.
     */
    private fun showDocuSignCreatorAuthError() {
        Log.d(TAG, "showErrorForDocuSignCreatorAuthError start")
        val credentials = this.getDocuSignCredentials()
        if (credentials != null) {
            val binderObject = BinderObject()
            binderObject.setObjectId(mBaseObject.getBinderObjectId())
            val user = binderObject.getMembers(true).find { credentials.userId == it.getUserId() }
            attachmentsSection?.setVisibility(View.GONE)
            actionsContainer?.setVisibility(View.GONE)
            if (credentials.userId == SessionManager.getInstance().getCurrentUser().getUserId()) {
                val msg = mContext.getString(Strings.docusign_creator_auth_error, credentials.email)
                getDocuSignCredentials()
                // The message is built before the check, but it only appears inside the check's
                // callbacks, so the banner shows after the check returns.
                docuSignCallback?.checkConnection(getDocuSignCredentials()!!, {
                    showErrorMessage(msg, mContext.getString(Strings.retry)) {
                        retryActionForDocuSign()
                    }
                }, { errorCode, _ ->
                    if (errorCode == 2083) {
                        showErrorMessage(msg, mContext.getString(Strings.reconnect)) {
                            docuSignCallback?.reconnect()
                        }
                    }
                })
                return
            }
            if (SessionManager.getInstance().getCurrentUser().isClient()) {
                val msg = mContext.getString(Strings.docusign_no_auth, UserNameUtil.getDisplayName(user))
                showErrorMessage(msg)
                return
            }
            showDocuSignInternalError(this, user, credentials, true)
        }
    }

    /**
     * Shows the auth-error message naming the credential owner and email. The retry link text is
     * added only when hasRetry is true; without it, showErrorMessage sets plain text and the retry
     * lambda is never attached.
     */
    private fun showDocuSignInternalError(
        holder: ActionDetailsViewHolder, user: Attendee?, credentials: Credentials,
        hasRetry: Boolean
    ) {
        Log.d(TAG, "showErrorForDocuSignCreatorAuthError showErrorForInternal hasRetry = $hasRetry")

        val msg = holder.mContext.getString(
            Strings.docusign_auth_error, UserNameUtil.getDisplayName(user), credentials.email
        )

        holder.showErrorMessage(msg, if (hasRetry) {
            holder.mContext.getString(Strings.retry)
        } else {
            null
        }) {
            holder.retryActionForDocuSign()
        }

    }

    /**
     * Disconnected banner for non-DocuSign integrations. The display name comes from the type's
     * action factory descriptor for this provider. The integration owner gets a reconnect link,
     * clients get a no-access message, and other members see the type name, owner name, type name
     * again and account, in the order the format string expects.
     */
    private fun showIntegrationDisconnectedError() {
        Log.d(TAG, "showErrorForIntegrationAppsDisconnected")
        attachmentsSection?.setVisibility(View.GONE)
        actionsContainer?.setVisibility(View.GONE)
        val actionFactory = ActionTypeMapper.getFactory(mBaseObject.getType())
        val typeName = actionFactory.create(mContext, mBaseObject.getProviderId())
            .getDescriptor(mBaseObject).getTypeName()
        val account = IntegrationInfo.getAccount(mBaseObject)
        if (IntegrationInfo.getOwnerId(mBaseObject) == SessionManager.getInstance().getCurrentUser().getUserId()) {
            val msg = mContext.getString(Strings.integration_creator_disconnected, typeName, account)
            showErrorMessage(msg, mContext.getString(Strings.reconnect)) {
                integrationCallback?.reconnect()
            }
        } else if (SessionManager.getInstance().getCurrentUser().isClient()) {
            val msg = mContext.getString(Strings.integration_no_access)
            showErrorMessage(msg)
        } else {
            val msg = mContext.getString(
                Strings.integration_disconnected,
                typeName,
                IntegrationInfo.getOwnerName(mBaseObject),
                typeName,
                account
            )
            showErrorMessage(msg)
        }
    }

    /**
     * Shows a one-item menu; the listener is called for whichever item is picked, so picking that
     * single entry runs the action.
     */
    private fun showPopupMenu(anchor: View, listener: PopupMenu.OnMenuItemClickListener) {
        val popupMenu = PopupMenu(mContext, anchor)
        popupMenu.menu.add(Strings.more_option)
        popupMenu.setOnMenuItemClickListener(listener)
        popupMenu.show()
    }

    /**
     * Opens the form in preview mode; the final flag is true only in workflow preview mode 100.
     * The holder argument is not read.
     */
    private fun openFormPreview(holder: ActionDetailsViewHolder) {
        val intent = FormActivity.newIntent(
            mContext,
            ViewType.FORM_PREVIEW,
            null,
            mBaseObject,
            null,
            mWorkflowPreviewType == 100
        )
        mContext.startActivity(intent)
    }

    /**
     * Shown only in mode 102 for an action whose flow has not started. When any step's assignee is
     * still an unassigned role, the message that mentions roles is used instead of the plain one.
     */
    private fun showNotStartedError(holder: ActionDetailsViewHolder) {
        Log.d(TAG, "showNotStartedError")
        if (holder.mBaseObject.isNotStarted() && holder.mWorkflowPreviewType == 102) {
            //The wf instance is not started at all
            val steps = holder.mBaseObject.getSteps()
            val hasUnassigned = steps.any { it.getAssignee().isUnassigned() }
            val msg = holder.mContext.getString(
                if (hasUnassigned) Strings.flow_not_started_with_roles else Strings.flow_not_started
            )
            holder.showErrorMessage(msg)
        }
    }

    /**
     * Shows msg in the error view. With a non-empty buttonText, the text is appended after a
     * space, and its last match is made a clickable, link-coloured span that calls onLinkClick.
     * Example: "Connection lost" plus "Retry" gives "Connection lost Retry", with the span
     * covering 16 to 21. Without button text the message is set plain.
     */
    private fun showErrorMessage(msg: String, buttonText: String? = null, onLinkClick: (() -> Unit)? = null) {
        var text = msg
        Log.d(TAG, "updateErrorMessageViews msg = $text buttonText = ${buttonText ?: ""}")
        errorView?.let { v ->
            v.setVisibility(View.VISIBLE)
            if (!buttonText.isNullOrEmpty()) {
                text = String.format("%s %s", text, buttonText)
            }
            if (!buttonText.isNullOrEmpty()) {
                // buttonText is compiled as a regular expression, so matching follows Pattern
                // rules rather than literal text.
                val pattern = Pattern.compile(buttonText)
                val m = pattern.matcher(text)
                var start = 0
                var end = 0
                val b = SpannableStringBuilder()
                b.append(text)
                // The loop keeps only the last match, which is the appended button text even when
                // the message itself contains the same word earlier.
                while (m.find()) {
                    start = m.start()
                    end = m.end()
                }

                b.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onLinkClick?.invoke()
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                b.setSpan(
                    ForegroundColorSpan(ThemeColors.getColor(v, Attrs.colorLink)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Without LinkMovementMethod, a TextView does not send taps to ClickableSpan, so
                // the link would be drawn but could not be tapped.
                v.setMovementMethod(LinkMovementMethod.getInstance())
                v.setText(b)
            } else {
                v.setText(text)
            }
        }
    }

    /**
     * Opens a meeting from the confirmed card. Without a meeting binder id it only shows the
     * details dialog. Otherwise a fresh interactor loads the binder, opens it on success, falls
     * back to the dialog on error, and is cleaned up in both callbacks.
     */
    private fun openDocumentOrPage(meet: MeetItem?, holder: ActionDetailsViewHolder, view: View) {
        if (meet != null) {
            if (TextUtils.isEmpty(meet.getMeetBinderId())) {
                DialogUtils.showMeetDetails(holder.mContext, meet)
            } else {
                val interactor = BinderInteractor()
                interactor.setCallback(null as BinderInteractor.Callback?)
                interactor.initialize(meet.getMeetBinderId(), null)
                interactor.loadMeetBinder(meet, object : ResultCallback<Binder2> {
                    override fun onCompleted(binder: Binder2?) {
                        BinderNavigator.openBinder(holder.mContext, binder, false)
                        interactor.cleanup()
                    }

                    override fun onError(code: Int, message: String?) {
                        DialogUtils.showMeetDetails(holder.mContext, meet)
                        interactor.cleanup()
                    }
                })
            }
        }

    }

    /**
     * Types 50, 75 and 77 skip the extra authentication and continue at once; every other type
     * asks the actions listener to verify first. If that listener is null, the callback is never
     * called and the tap does nothing.
     */
    private fun runWithAuthCheck(type: Int, callback: ResultCallback<Void>) {
        if (type != 50 && type != 75 && type != 77) {
            mTransactionButtonActionsListener?.verifyAuthentication(callback)
        } else {
            callback.onCompleted(null)
        }
    }

    /**
     * Result of the review screen opened by the type-20 branch of handleActionClick. The read
     * attachment ids are merged into the stored step's custom data under its assignee and sent
     * with the stored action; it relies on mDoActionStep and selectedActionItem from that earlier
     * tap.
     */
    override fun onAttachmentsRead(attachments: List<Long>) {
        val listener = mTransactionButtonActionsListener
        if (listener != null) {
            val step = mDoActionStep
            listener.onReadAttachments(
                step,
                selectedActionItem,
                FeatureChecks.putReadAttachments(
                    step.getStepCustomData(),
                    attachments,
                    mDoActionStep.getAssignee().getUserId()
                )
            )
        }
    }

    /**
     * The prompt is hidden when there is no positive due date. Before the flow starts, the date is
     * shown in the normal colour with the workflow wording in mode 102 and the flow wording
     * otherwise. After it starts, the formatted due date is used (with the completed form when
     * status is at least 30), and for status below 30 a due date today or in the past turns the
     * overdue colour.
     */
    override fun updateDueDate() {
        val status = mBaseObject.getStatus()
        val dueDateTimestamp = mBaseObject.getDueDate()
        if (actionPromptView != null) {
            actionPromptView.setVisibility(if ((dueDateTimestamp > 0)) View.VISIBLE else View.GONE)
            if (dueDateTimestamp > 0) {
                if (mBaseObject.isNotStarted()) {
                    //flow not started yet
                    actionPromptView.setTextColor(
                        ThemeColors.getColor(
                            actionPromptView,
                            Attrs.colorTextNormal
                        )
                    )
                    if (mWorkflowPreviewType == 102) {
                        actionPromptView.setText(
                            mContext.getResources()
                                .getString(
                                    Strings.workflow_due_on,
                                    DateFormatUtils.formatDate(
                                        mContext,
                                        dueDateTimestamp
                                    )
                                )
                        )
                    } else {
                        actionPromptView.setText(
                            mContext.getResources()
                                .getString(
                                    Strings.flow_due_on,
                                    DateFormatUtils.formatDate(
                                        mContext,
                                        dueDateTimestamp
                                    )
                                )
                        )
                    }
                } else {
                    actionPromptView.setText(
                        DateFormatUtils.formatDueDate(
                            mContext,
                            dueDateTimestamp, status >= 30
                        )
                    )
                    if (status < 30) {
                        // Today counts as overdue, even for a time later today. Example: status 10
                        // and a due date this evening gives the overdue colour, and so does
                        // yesterday; next week gives the normal colour.
                        if (DateFormatUtils.isToday(dueDateTimestamp)) {  //check if it is today
                            actionPromptView.setTextColor(
                                ThemeColors.getColor(
                                    actionPromptView,
                                    Attrs.colorOverdue
                                )
                            )
                        } else if (dueDateTimestamp < System.currentTimeMillis()) {
                            actionPromptView.setTextColor(
                                ThemeColors.getColor(
                                    actionPromptView,
                                    Attrs.colorOverdue
                                )
                            )
                        } else {
                            actionPromptView.setTextColor(
                                ThemeColors.getColor(
                                    actionPromptView,
                                    Attrs.colorTextNormal
                                )
                            )
                        }
                    } else {
                        actionPromptView.setTextColor(
                            ThemeColors.getColor(
                                actionPromptView,
                                Attrs.colorTextNormal
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Fills the attachment area by type. Type 75 with no attachments lists the envelope's template
     * documents from the action's data. Type 50 shows the submitted form once completed. Type 30
     * lists uploads in its own container once its first step has status 20. All other types use
     * the shared attachments section. The response link is hidden at the start and may be shown
     * again only by the type-30 branch.
     */
    override fun setTransactionAttachment(attachments: List<Reference>) {
        Log.d(TAG, "setTransactionAttachment")

        responseView?.setVisibility(View.GONE)
        if (mBaseObject.getType() == 75 && attachments.isEmpty()) {
            val data = mBaseObject.getDataJson()
            if (data != null) {
                val credentials = Credentials(data)
                // When the signed-in creator's DocuSign link is down, the document list is
                // replaced by the banner, because the thumbnails and openings would fail.
                if (isDisconnectedForCreator()) {
                    updateBannerErrorViews()
                } else {
                    //display the template attachments
                    attachmentsSection?.setVisibility(View.VISIBLE)
                    transactionAttachmentsContainer.removeAllViews()
                    attachmentsSection?.findViewById<AppCompatTextView>(Ids.tv_attachments_title)
                        ?.setText(mContext.getString(Strings.documents_title))
                    val envelopeId = data.optString("envelope_id")
                    val templateId = data.optString("template_id")
                    val jsonArray = data.optJSONArray("documents")
                    // The documents array is wrapped as {"data": [...]} so Gson can map it onto
                    // DocumentList. Example: data holding two document objects produces two
                    // thumbnail rows; a missing array leads to no rows.
                    val json = JSONObject().put("data", jsonArray)
                    val list = Gson().fromJson(json.toString(), DocumentList::class.java)
                    list?.getDocuments()?.let {
                        for (document in it) {
                            showThumbnailRow(document, envelopeId, templateId, credentials)
                        }
                    }
                }
            }
        } else if (mBaseObject.getType() == 50) {
            // A completed form (status 30) replaces the hint with one row titled as the form,
            // credited to the first step's assignee, with the "me" suffix when that is the current
            // user; tapping it opens the response view.
            if (mBaseObject.getStatus() == 30) {
                attachmentContainer?.setVisibility(View.VISIBLE)
                hintView?.setVisibility(View.GONE)
                attachmentContainer?.removeAllViews()

                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.item_action_attachment, null
                )

                val nameTv = buttonRootView.findViewById<TextView>(Ids.tv_item_name)
                val subtitleTv = buttonRootView.findViewById<TextView>(Ids.tv_item_subtitle)

                nameTv.setText(mContext.getString(Strings.form_title))

                val steps = mBaseObject.getSteps()
                if (steps.isNotEmpty()) {
                    subtitleTv.setVisibility(View.VISIBLE)
                    val user = mBaseObject.getSteps().get(0).getAssignee()
                    val res = UserNameUtil.getDisplayName(user)
                    subtitleTv.setText(
                        mContext.getString(
                            Strings.by_user,
                            if (user != null && user.isMyself()) res + " " + mContext.getString(Strings.me) else res
                        )
                    )
                }

                buttonRootView.setOnClickListener {
                    openFormResponse(this)
                }

                attachmentContainer?.addView(buttonRootView)

            } else {
                attachmentContainer?.setVisibility(View.GONE)
                hintView?.setVisibility(View.VISIBLE)
            }
        } else if (mBaseObject.getType() == 30) {
            // Only the first step's status decides this branch. Status 20 shows the uploaded
            // files, or the "no attachments" hint when there are none; any other status shows the
            // approval hint instead.
            if (mBaseObject.getSteps().get(0).getStatus() == 20) {
                if (attachments.isNotEmpty()) {
                    attachmentContainer?.setVisibility(View.VISIBLE)
                    hintView?.setVisibility(View.GONE)
                } else {
                    attachmentContainer?.setVisibility(View.GONE)
                    hintView?.setText(Strings.no_attachments)
                    hintView?.setVisibility(View.VISIBLE)
                }
                attachmentContainer?.removeAllViews()
                if (attachments.isNotEmpty()) {
                    for (a in attachments) {
                        addAttachmentView(a)
                    }
                }

                // The response link appears only when the current user is the first step's
                // assignee, the action has status 10, and there is either no workflow step or its
                // step status is 10.
                if (mBaseObject.getSteps().get(0).getAssignee().isMyself() &&
                    mBaseObject.getStatus() == 10 &&
                    (mBaseObject.getWorkflowStep() == null || getStepStatus() == 10)
                ) {
                    responseView?.setVisibility(View.VISIBLE)
                }

            } else {
                attachmentContainer?.setVisibility(View.GONE)
                hintView?.setText(Strings.approval_hint)
                hintView?.setVisibility(View.VISIBLE)
            }

        } else {
            if (attachments.isNotEmpty()) {
                attachmentsSection.setVisibility(View.VISIBLE)

                if (mBaseObject.getType() == 75) {
                    attachmentsSection?.findViewById<AppCompatTextView>(Ids.tv_attachments_title)
                        ?.setText(mContext.getString(Strings.documents_title))
                }
            } else {
                attachmentsSection.setVisibility(View.GONE)
            }
            transactionAttachmentsContainer?.removeAllViews()
            if (attachments.isNotEmpty()) {
                for (a in attachments) {
                    addAttachmentView(a)
                }
            }
        }


        // The listener is told whenever the link ends up hidden, so it can react to its absence;
        // this also fires when responseView itself is missing, because then the comparison is
        // false.
        if (responseView?.getVisibility() == View.GONE) {
            mItemClickListener.onResponseHidden()
        }
    }

    /**
     * Credentials come only from a type-75 action's data JSON; any other type or missing data
     * gives null, which the banner helpers treat as nothing to show.
     */
    fun getDocuSignCredentials(): Credentials? {
        val transaction = mBaseObject
        if (transaction != null && transaction.getType() == 75) {
            val data = mBaseObject.getDataJson()
            if (data != null) {
                return Credentials(data)
            }
        }
        return null
    }

    /**
     * The description goes into the private-messages view; an empty or null description hides that
     * view.
     */
    override fun updateDescription() {
        if (!TextUtils.isEmpty(mBaseObject.getDescription())) {
            val view = transactionPrivateMessagesContainer
            if (view != null) {
                view.setText(mBaseObject.getDescription())
                transactionPrivateMessagesContainer.setVisibility(View.VISIBLE)
            }
        } else {
            transactionPrivateMessagesContainer?.setVisibility(View.GONE)
        }
    }

    /**
     * Rebuilds the live action buttons for the current step. A signed-in creator whose DocuSign
     * link is down sees only the banner. A not-started action gets the disabled placeholders. Type
     * 77 shows only launch and complete buttons. Every other type gets one button per action
     * except declines. Buttons are enabled only when hasDoAction and the holder's mEnable are both
     * true.
     */
    override fun updateActionButtons(
        transaction: Transaction,
        step: Transaction.TransactionStep,
        hasDoAction: Boolean
    ) {
        Log.d(TAG, "updateActionButtons")
        if (isDisconnectedForCreator()) {
            updateBannerErrorViews()
            return
        }
        // The old buttons are removed first, since the same holder is rebound and would otherwise
        // pile up buttons.
        actionsContainer?.setVisibility(View.GONE)
        actionsView?.removeAllViews()

        if (mBaseObject.isNotStarted()) {
            buildActionButtons()
        } else {
            if (transaction.getType() == 77) {

                val steps = step.getActions()

                if (steps == null || steps.isEmpty()) {
                    actionsContainer?.setVisibility(View.GONE)
                } else {
                    actionsContainer?.setVisibility(View.VISIBLE)
                }

                for ((i, v) in steps.withIndex()) {
                    var isBranding = TextUtils.equals(v.style, "branding")

                    val enable = hasDoAction && mEnable
                    val view = if (v.type == "ACTION_TYPE_LAUNCH") {
                        // A "branding" launch is drawn outlined when the step is active and has
                        // more than one action, so it does not compete with the completion button.
                        if (steps.size > 1 && step.isActive()) {
                            isBranding = false
                        }
                        createActionButton(isBranding, enable).also {
                            val btnName = v.label
                            it.setTag(v)
                            it.setText(btnName)
                        }
                    } else if (v.type == "ACTION_TYPE_COMPLETE") {

                        // A single-step action shows "complete" only while that step is active; a
                        // multi-step action shows it only while the first step is active.
                        // Otherwise no view is made and nothing is added.
                        if (transaction.getSteps().size == 1) {
                            var complete_btn: Button? = null
                            if (step.isActive()) {
                                complete_btn = createActionButton(isBranding, enable)
                                complete_btn.setTag(v)
                                complete_btn.setText(Strings.complete)
                            }

                            complete_btn
                        } else if (transaction.getSteps().size > 1 && transaction.getSteps().get(0).isActive()) {
                            //Complete btn show in 1st step when there are more than one steps
                            val complete_btn = createActionButton(isBranding, enable)
                            complete_btn.setTag(v)
                            complete_btn.setText(Strings.complete)

                            complete_btn
                        } else {
                            null
                        }

                    } else {
                        null
                    }
                    view?.let {
                        it.setOnClickListener { _ ->
                            onActionClick(it, transaction, step, v)
                        }
                        actionsView.addView(it)
                    }
                }
                actionsView.setVisibility(View.VISIBLE)
                return
            }
            val steps = step.getActions()
            // A type-75 action outside a workflow shows no buttons while DocuSign is not
            // connected.
            val isHideForInviting = mBaseObject.getType() == 75 &&
                    !Core.getInstance().getDocuSignClient().isConnected() && mBaseObject.getWorkflowStep() == null

            if (steps == null || steps.isEmpty() || isHideForInviting) {
                actionsContainer?.setVisibility(View.GONE)
            } else {
                actionsContainer?.setVisibility(View.VISIBLE)

                // Up to two actions sit side by side with equal weight; three or more are stacked
                // at full width with 8dp on every side.
                val isSingle = steps.size <= 2

                actionsView.setOrientation(if (isSingle) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL)

                for ((i, v) in steps.withIndex()) {
                    // Decline actions never get a button here, so the decline case in the label
                    // switch below is not reached from this loop.
                    if (v.type == "ACTION_TYPE_DECLINE") {
                        continue
                    }

                    val buttonLayout = if (TextUtils.equals(v.style, "branding")) {
                        Layouts.action_button_filled
                    } else {
                        Layouts.action_button_outlined
                    }
                    val buttonRootView = LayoutInflater.from(mContext).inflate(
                        buttonLayout, null,
                        false
                    )

                    val button = buttonRootView.findViewById<Button>(Ids.btn_action)
                    val margin = ActivityNavigator.dpToPx(AppContext.getContext(), 8f)
                    val params = if (isSingle) {
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        ).also {
                            it.setMargins(margin, 0, margin, 0)
                        }
                    } else {
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).also {
                            it.setMargins(margin, margin, margin, margin)
                        }
                    }
                    button.setLayoutParams(params)
                    button.setEnabled(hasDoAction && mEnable)

                    button.setTag(v)

                    when (v.type) {
                        "ACTION_TYPE_START_VERIFICATION" -> {
                            button.setText(Strings.verify_id)
                        }
                        "ACTION_TYPE_APPROVE" -> {
                            button.setText(Strings.approve)
                        }
                        "ACTION_TYPE_FILL_FORM" -> {
                            button.setText(Strings.fill_form)
                        }
                        "ACTION_TYPE_CONFIRM" -> {
                            button.setText(Strings.confirm)
                            // A meeting-request confirm starts disabled and is stored so the time
                            // picker can enable it once a slot is picked.
                            if (mBaseObject.getType() == 40) {
                                this.confirmButton = button
                                button.setEnabled(false)
                            }
                        }
                        "ACTION_TYPE_DONE" -> {
                            button.setText(Strings.done)
                        }
                        "ACTION_TYPE_SIGN" -> {
                            button.setText(Strings.sign)
                        }
                        "ACTION_TYPE_DECLINE" -> {
                            button.setText(Strings.decline)
                        }
                        "ACTION_TYPE_REOPEN" -> {
                            button.setText(Strings.reopen)
                        }
                        "ACTION_TYPE_UPLOAD" -> {
                            button.setText(Strings.upload)
                        }
                        "ACTION_TYPE_ACKNOWLEDGE" -> {
                            // "Review and acknowledge" needs both readRequired and at least one
                            // reference, matching the check in handleActionClick that opens the
                            // review screen.
                            if (v.readRequired && !transaction.getReferences().isEmpty()) {
                                button.setText(Strings.review_and_acknowledge)
                            } else {
                                button.setText(Strings.acknowledge)
                            }
                        }
                        else -> {
                            if (!TextUtils.isEmpty(v.label)) {
                                button.setText(v.label)
                            }
                        }
                    }
                    button.setOnClickListener { _ ->
                        onActionClick(button, transaction, step, v)
                    }
                    actionsView.addView(buttonRootView)

                    // A multi-step upload with no references yet also gets a more button that
                    // opens a one-item menu. Picking it calls onActionClick with this button,
                    // whose btn_action_more id handleActionClick uses to tell it apart from the
                    // main upload button.
                    if (v.type == "ACTION_TYPE_UPLOAD" &&
                        transaction.getSteps().size > 1 && transaction.getReferences().size == 0
                    ) {
                        val buttonRootView_2 = LayoutInflater.from(mContext).inflate(
                            Layouts.action_button_more, null,
                            false
                        )
                        val button_2 = buttonRootView_2.findViewById<Button>(Ids.btn_action_more)
                        if (button_2 != null) {
                            val moreParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            moreParams.setMargins(0, 0, ActivityNavigator.dpToPx(mContext, 4f), 0)
                            button_2.setLayoutParams(moreParams)
                            button_2.setEnabled(hasDoAction && mEnable)

                            button_2.setOnClickListener { _ ->
                                showPopupMenu(button_2, PopupMenu.OnMenuItemClickListener {
                                    onActionClick(button_2, transaction, step, v)
                                    true
                                })
                            }
                        }
                        actionsView.addView(buttonRootView_2)
                    }
                }

                actionsView.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Non-75 types always count as one group. For type 75, steps are grouped by sequence and only
     * a single sequence counts. Example: sequences 1, 1, 2 form two groups, which gives false.
     */
    override fun isSingleStepGroup(): Boolean {
        val steps = mBaseObject.getSteps()
        val stepsMap = steps.groupBy { it.getSequence() }
        return (mBaseObject.getType() != 75 || stepsMap.size == 1)
    }

    /**
     * Decides what appears after a tap. A step status of 30 or a workflow step status of 50 hides
     * both rows. Without a pending tap, the superclass handles it. A type-30 tap shows the spinner
     * and rebuilds after 500ms. Other taps wait until the stored step reaches status 20 or 30,
     * then show a badge once and rebuild after 3 seconds.
     */
    override fun updateStepStatus(
        animatedProgressBarVisibility: Int,
        stepItem: Transaction.TransactionStep?
    ) {
        if (getStepStatus() != 30) {
            val workflowStep = mBaseObject.getWorkflowStep()
            if (!(workflowStep != null && workflowStep.status == 50)) {
                if (assignedAction) {
                    if (mBaseObject.getType() == 30) {
                        actionsContainer.setVisibility(View.VISIBLE)
                        actionsView.setVisibility(View.GONE)
                        processingView.setVisibility(View.VISIBLE)
                        statusView.setVisibility(View.GONE)
                        statusView.postDelayed({ resetDoActionState(this) }, 500)
                        return
                    }
                    val step = mDoActionStep
                    if (step != null) {
                        // This parses as (not 20 and not 30) or statusShown: the method returns
                        // while the result is still pending, or when the badge is already on
                        // screen.
                        if (step.getStatus() != 20 && mDoActionStep.getStatus() != 30 || statusShown) {
                            return
                        }
                        actionsContainer.setVisibility(View.VISIBLE)
                        actionsView.setVisibility(View.GONE)
                        processingView.setVisibility(View.GONE)
                        val status = statusView
                        if (status != null) {
                            status.setVisibility(View.VISIBLE)
                            // Status 20 gives the completed colours, with the approved,
                            // acknowledged or completed word for types 10, 20 and 79; other types
                            // keep their old text. Status 30 gives the failed badge.
                            if (mDoActionStep.getStatus() == 20) {
                                statusView.setTextColor(
                                    mContext.getResources().getColor(Colors.status_completed_text)
                                )
                                if (mBaseObject.getType() == 10) {
                                    statusView.setText(mContext.getString(Strings.approved))
                                } else if (mBaseObject.getType() == 20) {
                                    statusView.setText(mContext.getString(Strings.acknowledged))
                                } else if (mBaseObject.getType() == 79) {
                                    statusView.setText(mContext.getString(Strings.completed))
                                }
                                statusView.setBackgroundResource(Drawables.bg_status_completed)
                            } else if (mDoActionStep.getStatus() == 30) {
                                statusView.setText(mContext.getString(Strings.failed))
                                statusView.setBackgroundResource(Drawables.bg_status_failed)
                                statusView.setTextColor(
                                    mContext.getResources().getColor(Colors.status_failed_text)
                                )
                            }
                            statusShown = true
                            statusView.postDelayed(
                                { resetDoActionStateDelayed(this) },
                                3000
                            )
                            return
                        }
                    }
                    return
                }
                super.updateStepStatus(animatedProgressBarVisibility, stepItem)
                return
            }
        }
        actionsContainer?.setVisibility(View.GONE)
        statusView?.setVisibility(View.GONE)
    }

    /**
     * For types 10, 20 and 79, the group of the first step is looked up. Completion type 10 shows
     * the "any member" wording for that type, 20 shows the "all members" wording, and anything
     * else hides the hint. Empty steps, an empty group id or an unknown group leave the hint
     * hidden.
     */
    fun updateGroupHint(transaction: Transaction) {
        groupHintView?.setVisibility(View.GONE)

        when (transaction.getType()) {
            10 -> {
                if (transaction.getSteps().isEmpty()) {
                    Log.d(TAG, "transaction.steps is empty")
                    return
                }
                val g_id = transaction.getSteps()[0].getStepGroupId()
                if (g_id.length > 0) {
                    val group = findStepGroup(transaction, g_id)
                    if (group != null) {
                        when (group.getCompletionType()) {
                            10 -> {
                                groupHintView?.setVisibility(View.VISIBLE)
                                groupHintView?.setText(mContext.getString(Strings.group_any_approval))
                            }
                            20 -> {
                                groupHintView?.setVisibility(View.VISIBLE)
                                groupHintView?.setText(mContext.getString(Strings.group_all_approval))
                            }
                            else -> {
                                groupHintView?.setVisibility(View.GONE)
                            }
                        }
                    }
                }
            }
            20 -> {
                if (transaction.getSteps().isEmpty()) {
                    Log.d(TAG, "transaction.steps is empty")
                    return
                }
                val g_id = transaction.getSteps()[0].getStepGroupId()
                if (g_id.length > 0) {
                    val group = findStepGroup(transaction, g_id)
                    if (group != null) {
                        when (group.getCompletionType()) {
                            10 -> {
                                groupHintView?.setVisibility(View.VISIBLE)
                                groupHintView?.setText(mContext.getString(Strings.group_any_acknowledge))
                            }
                            20 -> {
                                groupHintView?.setVisibility(View.VISIBLE)
                                groupHintView?.setText(mContext.getString(Strings.group_all_acknowledge))
                            }
                            else -> {
                                groupHintView?.setVisibility(View.GONE)
                            }
                        }
                    }
                }
            }
            79 -> {
                if (transaction.getSteps().isEmpty()) {
                    Log.d(TAG, "transaction.steps is empty")
                    return
                }
                val g_id = transaction.getSteps()[0].getStepGroupId()
                if (g_id.length > 0) {
                    val group = findStepGroup(transaction, g_id)
                    if (group != null) {
                        when (group.getCompletionType()) {
                            10 -> {
                                groupHintView?.setVisibility(View.VISIBLE)
                                groupHintView?.setText(mContext.getString(Strings.group_any_step))
                            }
                            20 -> {
                                groupHintView?.setVisibility(View.VISIBLE)
                                groupHintView?.setText(mContext.getString(Strings.group_all_steps))
                            }
                            else -> {
                                groupHintView?.setVisibility(View.GONE)
                            }
                        }
                    }
                }
            }
            else -> {
                groupHintView?.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Returns the first step group whose id equals g_id, or null when none matches. The comparison
     * uses CharSequence equality, so a String and another CharSequence type with the same
     * characters need not match.
     */
    private fun findStepGroup(
        transaction: Transaction,
        g_id: CharSequence
    ): Transaction.StepGroup? {

        for (sg in transaction.getStepGroups()) {
            if (sg.getId() == g_id) {
                return sg
            }
        }
        return null
    }

    /**
     * A duration of zero or less hides the line; otherwise the formatted duration fills the
     * duration template.
     */
    fun updateDuration(duration: Long) {
        if (duration > 0) {
            durationView?.visibility = View.VISIBLE
            durationView?.text =
                mContext.getString(Strings.duration, AndroidUtils.formatDuration(duration))
        } else {
            durationView?.visibility = View.GONE
        }
    }

    /**
     * Binds the assignee row according to the preview mode. Mode 100 shows the role label whose
     * key occurs in the assignee id, with a role avatar. Mode 101 shows the user assigned to that
     * role. Mode 102 shows an unassigned role's name, or the "all" label when the binder has no
     * matching role, and shows the real assignee otherwise. Any other mode leaves the row as it
     * is.
     */
    override fun bindAssignee(
        assignee: Attendee,
        avatarView: MXCoverView,
        nameView: TextView,
        meView: TextView,
        externalIv: ImageView
    ) {
        val attendee_id = assignee.getUserId()
        when (this.mWorkflowPreviewType) {
            100 -> {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    fragmentArgs.getParcelable("workflow_role_labels", Parcelable::class.java)
                } else {
                    fragmentArgs.getParcelable<Parcelable>("workflow_role_labels")
                }
                val roles = ParcelUtils.unwrap<Map<String, CharSequence>>(parcelable)
                if (roles != null) {
                    for (key in roles.keys) {
                        if (!TextUtils.isEmpty(attendee_id)) {
                            // The match is a substring test on the id, and the loop stops at the
                            // first key found; with overlapping keys, map order decides which
                            // label wins.
                            if (attendee_id.contains(key)) {
                                val role = roles[key]
                                nameView.setText(role)
                                meView.setVisibility(View.GONE)
                                AvatarBinder.showRoleAvatar(avatarView)
                                break
                            }
                        }
                    }
                }
                externalIv.setVisibility(View.GONE)
            }
            101 -> {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    fragmentArgs.getParcelable("workflow_assigned_roles", Parcelable::class.java)
                } else {
                    fragmentArgs.getParcelable<Parcelable>("workflow_assigned_roles")
                }
                val roles = ParcelUtils.unwrap<Map<String, UserObjectVO>>(parcelable)
                if (roles != null) {
                    for (key in roles.keys) {
                        if (!TextUtils.isEmpty(attendee_id)) {
                            if (attendee_id.contains(key)) {
                                val userVO = roles[key]
                                if (userVO != null) {
                                    val user = userVO.toUserObject()
                                    AvatarBinder.showUserAvatar(avatarView, user, false)
                                    externalIv.setVisibility(if (UserFlags.isExternal(user)) View.VISIBLE else View.GONE)
                                    meView.setVisibility(if (user.isMyself()) View.VISIBLE else View.GONE)
                                    nameView.setText(UserNameUtil.getFullName(user))
                                }
                                break
                            }
                        }
                    }
                }
            }
            102 -> {
                mBaseObject.getWorkflowStep()
                if (assignee.isRole() && assignee.isUnassigned()) {
                    AvatarBinder.showRoleAvatar(avatarView)
                    externalIv.setVisibility(View.GONE)
                    meView.setVisibility(View.GONE)
                    val roles = BinderObject()
                    roles.setObjectId(mBaseObject.getBinderObjectId())
                    // Role names come from the role config of a BinderObject set to this action's
                    // binder id; the first role whose id occurs inside the assignee id is used.
                    val target_role =
                        roles.getRoleConfig().getRoles().find { r -> attendee_id.contains(r.getRoleId()) }
                    if (target_role != null) {
                        nameView.setText(target_role.getName())
                    } else {
                        nameView.setText(mContext.getString(Strings.role_all))
                    }
                    return
                }
                meView.setVisibility(if (assignee.isMyself()) View.VISIBLE else View.GONE)
                nameView.setText(UserNameUtil.getAssigneeName(assignee))
                AvatarBinder.showUserAvatar(avatarView, assignee, false)
                externalIv.setVisibility(if (UserFlags.isExternal(assignee)) View.VISIBLE else View.GONE)
            }
        }
    }

    /**
     * True only when the action has a workflow step whose status is 50; the meeting picker and
     * updateStepStatus both treat that as the end of the step.
     */
    override fun isCurrentStepEnded(): Boolean {
        return mBaseObject != null && mBaseObject.getWorkflowStep() != null &&
                mBaseObject.getWorkflowStep().status == 50
    }

    /**
     * The superclass bind runs first, so the fields read here, such as mBaseObject, are already
     * set for this position. After that: duration, error banner, type-specific details, title,
     * icon, placeholder buttons for preview modes 100 and 101, and finally the group hint.
     */
    override fun onBindViewHolder(position: Int) {
        super.onBindViewHolder(position)

        updateDuration(mBaseObject.getDuration())

        val flow_not_started = mBaseObject.isNotStarted() && (mWorkflowPreviewType == 102)
        // In mode 102, a step status of 30 counts here as already shared, which hides the form
        // preview together with the not-started case.
        val share_auto_on = (mWorkflowPreviewType == 102) && (getStepStatus() == 30)

        Log.d(TAG, "onBindViewHolder: isFlowNotStarted=${flow_not_started}")

        updateBannerErrorViews()

        when (mBaseObject.getType()) {
            30 -> {
                detailsContainer?.setVisibility(View.VISIBLE)
                descriptionView?.setText(Strings.upload_description)
            }
            40 -> {
                detailsContainer?.setVisibility(View.GONE)
                mItemClickListener?.onContentChanged()
            }
            50 -> {
                detailsContainer?.setVisibility(View.VISIBLE)
                descriptionView?.setText(Strings.form_description)
                hintView?.setText(Strings.form_hint)
                BinderObject().setObjectId(mBaseObject.getBinderObjectId())

                var showPreview = true
                // The preview line shows for a pending (status 10) form, except when the current
                // user is the first assignee in a started flow not yet shared, since that user
                // fills the form instead. Any other status hides it.
                if (mBaseObject.getStatus() == 10) {
                    val steps = mBaseObject.getSteps()
                    if (!steps.isEmpty() && steps[0].getAssignee().isMyself() &&
                        !flow_not_started && !share_auto_on
                    ) {
                        showPreview = false
                    }
                } else {
                    showPreview = false
                }

                Log.d(TAG, "onBindViewHolder: showPreview=${showPreview}")
                previewView?.setVisibility(if (showPreview) View.VISIBLE else View.GONE)
            }
            else -> {
                detailsContainer?.setVisibility(View.GONE)
            }
        }
        summaryView?.setText(BinderActionUtil.getTitle(mBaseObject))

        // A custom icon is loaded into the icon view (asserted non-null) through ActionIconLoader;
        // otherwise a built-in resource is picked from the action.
        if (ActionIconLoader.hasCustomIcon(mBaseObject)) {
            ActionIconLoader.loadIcon(mContext, mBaseObject, iconView!!, ActionIconHolder.ACTION_ICON)
        } else {
            iconView?.setImageResource(BinderActionUtil.getIconRes(mBaseObject))
        }

        if ((mWorkflowPreviewType == 100) || (mWorkflowPreviewType == 101)) {
            buildActionButtons()
        }

        updateGroupHint(mBaseObject)
    }


    /**
     * Hides the banner first, then picks at most one message. A type-78 action from a non-special
     * provider with a status other than 30, 40 or 50 checks its connection asynchronously: success
     * leads to the not-started check, failure to the disconnected banner. Type 75 reads errors,
     * the draft flag and the connection. Every other type gets only the not-started check.
     */
    fun updateBannerErrorViews() {
        Log.d(TAG, "updateBannerErrorViews: start")
        errorView?.setVisibility(View.GONE)

        if (mBaseObject.getType() == 78
            && mBaseObject.getProviderId() != "Jumio" &&
            mBaseObject.getStatus() != 30 &&
            mBaseObject.getStatus() != 40 &&
            mBaseObject.getStatus() != 50
        ) {
            Log.d(TAG, "updateBannerErrorViews check integration app connection")
            integrationCallback?.checkConnection({
                showNotStartedError(this)
            }, { _, _ ->
                showIntegrationDisconnectedError()
            })
        } else if (mBaseObject.getType() == 75) {
            // A started type-75 action with status 10 is checked in this order: the OAuth2 error
            // code opens the creator auth flow; any other non-empty error code shows a generic
            // error with a retry that passes false; a draft shows the draft message; and a
            // signed-in creator without a connection sees the disconnected banner. Without data,
            // draft is false and there is no error code.
            if (!mBaseObject.isNotStarted() && mBaseObject.getStatus() == 10) {
                val data = mBaseObject.getDataJson()
                var errorCode: String? = null
                val draft: Boolean
                if (data != null) {
                    draft = data.optBoolean("draft")
                    val jsonObjectError = data.optJSONObject("error")
                    if (jsonObjectError != null) {
                        errorCode = jsonObjectError.optString("code")
                    }
                } else {
                    draft = false
                }
                Log.d(
                    TAG,
                    "updateBannerErrorViews check DocuSign action: draft = $draft errorCode = ${errorCode ?: ""}"
                )
                if (errorCode == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                    showDocuSignCreatorAuthError()
                } else if (!errorCode.isNullOrEmpty()) {
                    val msg = mContext.getString(Strings.docusign_error)
                    showErrorMessage(msg, mContext.getString(Strings.retry)) {
                        retryActionForDocuSign(false)
                    }
                } else if (draft) {
                    val msg = mContext.getString(Strings.docusign_draft_error)
                    showErrorMessage(msg)
                } else if (isDisconnectedForCreator()) {
                    Log.d(
                        TAG,
                        "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = ${isDisconnectedForCreator()}"
                    )
                    showDisconnectedError(getDocuSignCredentials())
                }

            } else {
                if (isDisconnectedForCreator()) {
                    Log.d(
                        TAG,
                        "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = ${isDisconnectedForCreator()}"
                    )
                    showDisconnectedError(getDocuSignCredentials())
                } else {
                    showNotStartedError(this)
                }
            }
        } else {
            showNotStartedError(this)
        }
        Log.d(TAG, "updateBannerErrorViews: end")
    }


    /**
     * Fills the meeting-request area, and only for type 40, after clearing whatever an earlier
     * bind left there. Status 10 shows the time picker with the attendee avatars and free time.
     * Status 30 shows a deleted message, a past card, or the confirmed meeting card.
     */
    fun updateMeetRequestViews(
        busyTime: FreeTimeInfo?, availabilities: List<Availability>?,
        binder: MeetItem?, discarded: Boolean, isPast: Boolean, timezoneItems: List<ContactItem<*>>?,
        hasDoAction: Boolean
    ) {

        this.customLayout.removeAllViews()

        // The first step must exist, because get(0) is called before the type is checked.
        val action = mBaseObject.getSteps().get(0)
        val binder_a = if (action != null) action.getAssignee() else null

        val isMe = if (binder_a != null) binder_a.isMyself() else false
        binder_a?.getUserId()
        if (mBaseObject.getType() != 40) {
            return
        }
        if (mBaseObject.getStatus() == 10) {
            //Time Confirmation
            val buttonRootView = LayoutInflater.from(mContext).inflate(
                Layouts.meet_request_time_picker, null
            )
            this.customLayout.addView(buttonRootView)

            val timePickerView = buttonRootView.findViewById<MrDatePickerView>(Ids.date_picker)
            val timeZoneTvNumberOfMembers = buttonRootView.findViewById<TextView>(Ids.tv_free_time)
            val detailsTv = buttonRootView.findViewById<TextView>(Ids.tv_members_count)
            val member_ivs = buttonRootView.findViewById<MXCoverView>(Ids.cover_members)
            val time_card_container = buttonRootView.findViewById<View>(Ids.layout_slots_header)
            val time_card_vents = buttonRootView.findViewById<View>(Ids.layout_slots_footer)

            // Items whose data is not a UserObject are replaced by an empty UserObject, so the
            // avatar strip keeps one entry per contact item.
            val attendee_list = ArrayList<UserObject>()
            if (timezoneItems != null) {
                for (c_item in timezoneItems) {
                    if (c_item.getData() is UserObject) {
                        attendee_list.add(c_item.getData() as UserObject)
                        continue
                    }
                    attendee_list.add(UserObject())
                }
            }

            AvatarBinder.showAvatars(member_ivs, attendee_list)

            itemView.findViewById<View>(Ids.layout_members).setOnClickListener { view ->
                showPopupMenuForList(this@ActionDetailsViewHolder, timezoneItems, view)
            }

            val attendee_count = timezoneItems?.size ?: 0

            if (busyTime != null) {
                // The busy-time duration is in milliseconds and is shown in minutes, using integer
                // division. Example: 1,800,000 ms gives 30.
                val availabilityView_minutes = busyTime.getDuration() / 60 / 1000
                timeZoneTvNumberOfMembers.setText(
                    mContext.getString(Strings.free_time_title, availabilityView_minutes)
                )

                detailsTv.setText(
                    AppContext.getQuantityString(
                        Plurals.members_count,
                        attendee_count, attendee_count
                    )
                )
            }

            // Inside a workflow, picking a time is the assignee's turn only while the step status
            // is 10, the flow has started and the step has not ended. Outside a workflow, it
            // depends only on whether the first assignee is the current user.
            val my_turn = if (mBaseObject.getWorkflowStep() != null &&
                (getStepStatus() != 10 || mBaseObject.isNotStarted() || isCurrentStepEnded())
            ) {
                false
            } else {
                isMe
            }

            // Preview modes 100 and 101 always show the picker so the layout can be reviewed;
            // other modes show it only when it is the user's turn.
            val show = when (mWorkflowPreviewType) {
                100, 101 -> true
                else -> my_turn
            }

            if (show) {
                time_card_container?.setVisibility(View.VISIBLE)
                time_card_vents?.setVisibility(View.VISIBLE)

                if (timePickerView != null) {
                    val adapter = timePickerView
                    // The picker needs the activity's fragment manager; mActivity is cast to
                    // FragmentActivity, so the host has to be one.
                    adapter.fragmentManager = (mActivity as FragmentActivity).getSupportFragmentManager()

                    adapter.setVisibility(View.GONE)
                    adapter.mListener = (object : MrDatePickerView.Listener {
                        // Each picked slot enables confirm only while something is selected and
                        // the holder is enabled, and stores the timestamp that handleActionClick
                        // sends to confirmTime.
                        override fun onTimeSelected(timestamp: Long) {
                            confirmButton?.setEnabled(
                                !adapter.selectionTracker.selection.isEmpty() && mEnable
                            )
                            confirmButton?.setTag(timestamp)
                        }

                        override fun onLayoutChanged() {
                            this@ActionDetailsViewHolder.mItemClickListener?.onContentChanged()
                        }

                    })

                    adapter.availabilities = availabilities

                    // Without a pending action the previous selection is dropped, so a stale pick
                    // cannot stay enabled.
                    if (!hasDoAction) {
                        adapter.selectionTracker.clearSelection()
                    }
                    adapter.setSelectable(true)
                    adapter.setVisibility(View.VISIBLE)

                    if (mWorkflowPreviewType == 100) {
                        val noSlotsText = mContext.getString(Strings.no_slots_roles_unassigned)
                        adapter.setNoSlotsText(noSlotsText)
                    }
                }
            } else {
                timePickerView?.setVisibility(View.GONE)
                time_card_container?.setVisibility(View.GONE)
                time_card_vents?.setVisibility(View.GONE)

            }
        } else if (mBaseObject.getStatus() == 30) {
            if (discarded) {
                this.errorView?.setVisibility(View.VISIBLE)
                this.errorView?.setText(mContext.getString(Strings.meet_request_deleted))
                this.customLayout.setVisibility(View.GONE)
                return
            }
            if (isPast) {
                val buttonRootView = LayoutInflater.from(mContext).inflate(
                    Layouts.meet_request_past, null
                )
                this.customLayout.addView(buttonRootView)
                return
            }
            val buttonRootView = LayoutInflater.from(mContext).inflate(
                Layouts.meet_request_confirmed, null
            )

            this.customLayout.addView(buttonRootView)

            val monthTv = buttonRootView.findViewById<TextView>(Ids.tv_month)
            val dayTv = buttonRootView.findViewById<TextView>(Ids.tv_day)

            val timeTv = buttonRootView.findViewById<TextView>(Ids.tv_time_range)
            val titleTv = buttonRootView.findViewById<TextView>(Ids.tv_meet_title)

            val meet_card = buttonRootView.findViewById<View>(Ids.layout_meet_card)
            val host_container = buttonRootView.findViewById<View>(Ids.layout_meet_host)

            if (binder != null) {
                titleTv.setText(binder.getTopic())
                val calendar = Calendar.getInstance()
                calendar.setTimeInMillis(BinderUtil.getDisplayDate(binder))
                // %td formats the day of the month with two digits and %tb the short month name,
                // both in the default locale.
                dayTv.text = String.format("%td", calendar)
                monthTv.text = String.format("%tb", calendar)

                val startDateTime = BinderUtil.getStartTime(binder)
                val endDateTime = BinderUtil.getEndTime(binder)
                val timeStartStr = DateUtils.formatDateTime(
                    mContext,
                    startDateTime,
                    AndroidUtils.getTimeFormatFlags(mContext) or DateUtils.FORMAT_SHOW_TIME
                )
                val timeEndStr = DateUtils.formatDateTime(
                    mContext,
                    endDateTime,
                    AndroidUtils.getTimeFormatFlags(mContext) or DateUtils.FORMAT_SHOW_TIME
                )
                timeTv.text =
                    AppContext.getString(Strings.time_range, timeStartStr, timeEndStr)

                // A meeting with status 20 shows the canceled look: disabled text, a
                // strike-through title and the canceled card background. Any other status clears
                // those, because this view may keep state from an earlier bind.
                if (binder.getStatus() == 20) {
                    titleTv.isEnabled = false
                    timeTv.isEnabled = false
                    monthTv.isEnabled = false
                    dayTv.isEnabled = false
                    titleTv.setPaintFlags(titleTv.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
                    meet_card.setBackgroundResource(Drawables.bg_meet_card_canceled)
                } else {
                    titleTv.isEnabled = true
                    timeTv.isEnabled = true
                    monthTv.isEnabled = true
                    dayTv.isEnabled = true
                    titleTv.setPaintFlags(titleTv.getPaintFlags() and Paint.STRIKE_THRU_TEXT_FLAG.inv())
                    meet_card.setBackgroundResource(Drawables.bg_meet_card)
                }
                val meetHost = binder.getHost()
                val isHost = meetHost != null && meetHost.isMyself()
                // The host section appears only for the meeting's host, and only while the meeting
                // is not past.
                host_container.setVisibility(if (binder.isPast() || !isHost) View.GONE else View.VISIBLE)
            }

            // The click is set even when binder is null, in which case openDocumentOrPage does
            // nothing.
            meet_card.setOnClickListener { view ->
                openDocumentOrPage(binder, this@ActionDetailsViewHolder, view)
            }
        }
    }


    /**
     * Hands the full contact list to the meeting-request callback; the tapped view is not used.
     */
    private fun showPopupMenuForList(holder: ActionDetailsViewHolder, timezoneItems: List<ContactItem<*>>?, view: View) {
        holder.meetRequestCallback?.showMembers(timezoneItems)
    }


    /**
     * Adds a row for the first object of a reference; a reference without objects adds nothing.
     * Type-30 uploads go into the action's own attachment container and every other type into the
     * shared transaction container. Only file items get a thumbnail and a click handler.
     */
    override fun addAttachmentView(it: Reference) {

        val objects = it.getObjects()
        val item = if (objects != null && !objects.isEmpty()) objects[0] else null

        if (item != null) {

            val buttonRootView = LayoutInflater.from(mContext).inflate(
                Layouts.item_action_attachment, null
            )
            if (mBaseObject.getType() == 30) {
                attachmentContainer?.addView(buttonRootView)
            } else {
                transactionAttachmentsContainer.addView(buttonRootView)
            }

            val nameTv = buttonRootView.findViewById<TextView>(Ids.tv_item_name)
            val subtitleTv = buttonRootView.findViewById<TextView>(Ids.tv_item_subtitle)
            val imageView = buttonRootView.findViewById<ImageView>(Ids.iv_item_thumb)


            subtitleTv.setVisibility(View.VISIBLE)

            // Type 30 credits the uploader. File items use the file subtitle, and an empty
            // subtitle or a non-file item turns it INVISIBLE, so the row keeps its height.
            if (mBaseObject.getType() == 30) {
                subtitleTv.setText(mContext.getString(Strings.by_user, UserNameUtil.getDisplayName(it.getCreator())))
            } else if (item is FileItem) {

                val formatTitle = FileViewHolder.formatSubtitle(mContext, item)
                if (formatTitle.length > 0) {
                    subtitleTv.setText(formatTitle)
                } else
                    subtitleTv.setVisibility(View.INVISIBLE)

            } else {
                subtitleTv.setVisibility(View.INVISIBLE)
            }

            if (item is FileItem) {
                nameTv.setText(FileViewHolder.getDisplayName(mContext, item))
            } else {
                nameTv.setText("")
            }

            val file = item as? FileItem
            if (file != null) {
                FileViewHolder.loadThumbnail(file, imageView)

                buttonRootView.setOnClickListener { view ->
                    openFormPreviewForItem(this, file, view)
                }
            }
        }

    }

    /**
     * Forwards the tapped file to the item click listener; the holder and view arguments are not
     * read.
     */
    private fun openFormPreviewForItem(holder: ActionDetailsViewHolder, item: FileItem, view: View) {
        holder.mItemClickListener?.onItemClick(item)
    }

    /**
     * Result of the review-and-acknowledge screen. It marks the tap as assigned so
     * updateStepStatus shows the outcome, collapses the row straight into the spinner, and reports
     * user action 20 with the read attachment ids merged into the step's custom data. It relies on
     * mDoActionStep, selectedActionItem and mDoActionView stored by the type-20 branch of
     * handleActionClick.
     */
    override fun onAcknowledged(list: List<Long>) {

        this.assignedAction = true

        val view = mDoActionView
        animateButtonWidth(view, true)

        val listener = mTransactionButtonActionsListener
        if (listener != null) {
            val step = mDoActionStep
            listener.onDoAction(
                step, selectedActionItem, 20, null,
                FeatureChecks.putReadAttachments(
                    step.getStepCustomData(),
                    list,
                    mDoActionStep.getAssignee().getUserId()
                )
            )
        }

    }

    /**
     * Asks DocuSign for a recipient view and opens the returned URL in the in-app browser; success
     * and every failure hide the loading indicator. Error 2083 shows the disconnected banner.
     * Error 110001 shows an expiry dialog whose text depends on whether the current user is the
     * action's creator_user_id. Other codes show a generic error.
     */
    private fun startDocuSignSigning(
        b: Credentials,
        envelopeId: String?,
        request: RecipientViewRequest?
    ) {
        docuSignCallback?.createRecipientView(b, envelopeId, request, { response ->

            Log.d(TAG, "createRecipientView: ${response?.getUrl()}")
            LoadingIndicator.hide()
            val config = BrowserConfig()
            config.setStyle("default")
            config.setOpenType(1)
            config.setUrl(response?.getUrl())
            val intent: Intent = BrowserActivity.newIntent(mContext, config, false)
            mContext.startActivity(intent)
        }, { errorCode, _ ->
            LoadingIndicator.hide()
            if (errorCode != 2083) {
                if (errorCode != 110001) {
                    AndroidUtils.showGenericError(mContext)
                } else {
                    val message = if (TextUtils.equals(
                            mBaseObject.getDataJson()?.optString("creator_user_id"),
                            SessionManager.getInstance().getCurrentUser().getUserId()
                        )
                    ) {
                        mContext.getString(Strings.docusign_expired_creator)
                    } else {
                        mContext.getString(Strings.docusign_expired_client)
                    }
                    AndroidUtils.showAlertDialog(
                        mContext, mContext.getString(Strings.docusign_expired_title), message,
                        mContext.getString(Strings.docusign_expired_button), null, null, null, true
                    )
                }
            } else {
                showDisconnectedError(b)
            }
        })
    }

    /**
     * Lets the item listener handle an acknowledgement that needs no review screen.
     */
    private fun notifyActionPerformed() {
        mItemClickListener?.onActionPerformed()
    }

    /**
     * Entry point for every live action button: the tap is handled only after runWithAuthCheck
     * succeeds, and a failed verification is only logged.
     */
    override fun onActionClick(
        button: Button,
        transaction: Transaction,
        step: Transaction.TransactionStep,
        action: Transaction.ApprovalAction
    ) {
        runWithAuthCheck(mBaseObject.getType(), object : ResultCallback<Void> {
            override fun onCompleted(result: Void?) {
                handleActionClick(button, transaction, step, action)
            }

            override fun onError(code: Int, message: String?) {
                Log.d(TAG, "onActionClick: authentication not verified, code = $code")
            }
        })
    }

    /**
     * The holder is its own ActionItem, so callers receive this same instance with its click
     * state.
     */
    override fun getActionItem(): ActionItem {
        return this
    }

    override fun getWorkflowPreviewType(): Int {
        return mWorkflowPreviewType
    }

    /**
     * Pending means the flow has not started and the step status is at most 10.
     */
    override fun isPending(): Boolean {
        return mBaseObject.isNotStarted() && getStepStatus() <= 10
    }

    /**
     * Completion is taken from the step status alone: 30 counts as completed.
     */
    override fun isCompleted(): Boolean {
        return getStepStatus() == 30
    }

    /**
     * TAG labels every log line written by this holder.
     */
    companion object {
        private const val TAG = "ActionDetailsViewHolder"
    }
}
