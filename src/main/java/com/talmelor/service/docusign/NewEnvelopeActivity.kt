/*
 * Opens an e-sign envelope screen from intent extras. The companion's factories write template,
 * envelope, binder, signer and action or workflow-step extras. onCreate copies them into a
 * NewEnvelopeViewModel, then shows a first fragment and keeps the toolbar icon and title in step
 * with the fragment back stack. Event-bus events close the screen behind an alert when the edited
 * item is deleted or finished. Registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.talmelor.service.docusign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import app.docusign.NewEsignFragment
import app.docusign.NewEnvelopeViewModel
import app.docusign.SelectSignerFragment
import esign.TitledFragment
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import app.util.BinderActionUtil
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.BaseActionViewModel
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import event.BusEvent
import parcel.ParcelUtils
import model.DSRecipientList
import base.BaseActivity
import base.BaseFragment

/**
 * Registers itself as a back-stack listener, so every push or pop re-runs refreshToolbar.
 */
class NewEnvelopeActivity : BaseActivity(),
    FragmentManager.OnBackStackChangedListener {
    private lateinit var viewModel: NewEnvelopeViewModel

    private lateinit var toolbar: Toolbar
    private lateinit var toolBarTitle: AppCompatTextView

    /**
     * Holds the dialog from event 225 so that event 232 can skip its own alert while this one
     * shows, and so that onDestroy can dismiss it.
     */
    private var stepDialog: AlertDialog? = null

    /**
     * Derives view-model state from the action_obj and current_step extras. The action's workflow
     * step becomes currentStep and sets workflow and commitFlag. The current_step extra becomes
     * pendingStep, and its workflow replaces the action's when both are present.
     */
    private fun initState(viewModel: BaseActionViewModel) {
        Log.d("NewEnvelopeActivity", "init: ")
        val voAction = actionObject
        // The cast targets a nullable type, so a null result leaves action null, while an object
        // of another type throws ClassCastException.
        val action = ParcelUtils.unwrap(voAction) as BinderTransactionVO?
        val voStep = currentStep
        val currentStep = ParcelUtils.unwrap(voStep) as WorkflowStepVO?
        val item = action?.toBinderTransaction()
        viewModel.activeItem = item
        // restoreEnvelopeId is only called when an action item was supplied.
        if (viewModel.activeItem != null) {
            (viewModel as NewEnvelopeViewModel).restoreEnvelopeId()
        }
        var step: WorkflowStep? = viewModel.activeItem?.workflowStep
        if (step != null) {
            viewModel.workflow = Workflow(step.getObjectId(), step.getWorkflow())
            viewModel.commitFlag = step.isParallelWithPrev()
        }
        viewModel.currentStep = step
        // Reset so that pendingStep stays null when there is no current_step extra, instead of
        // reusing the active item's step.
        step = null
        if (currentStep != null) {
            step = currentStep.toWorkflowStep()
            if (step != null) {
                viewModel.workflow = Workflow(step.getObjectId(), step.getWorkflow())
            }
        }
        viewModel.pendingStep = step
        // Falls back to 100 when the intent has no new_step_position.
        viewModel.newStepPosition = getNewStepPosition()
        viewModel.commitBinderId = getTemplateName()
        viewModel.binderViewToken = getTemplateDes()
    }

    /**
     * Shows a back icon inside the back stack and a close icon at its root, then picks a title
     * from whichever fragment is visible.
     */
    private fun refreshToolbar() {
        val stackCount = getSupportFragmentManager().getBackStackEntryCount()
        Log.d("NewEnvelopeActivity", "refreshToolbar: count=$stackCount")
        if (stackCount > 0) {
            toolbar.setNavigationIcon(ResourceIds.ic_back)
            toolbar.setNavigationContentDescription(
                getString(
                    StringRes.back
                )
            )
        } else {
            toolbar.setNavigationIcon(ResourceIds.ic_close)
            toolbar.setNavigationContentDescription(
                getString(
                    StringRes.close
                )
            )
        }
        // Prefers the fragment in esign_container unless it is hidden, and otherwise falls back to
        // fragment_container. If neither is one of the checked types, the title is left unchanged.
        val current = getSupportFragmentManager().findFragmentById(IdRes.esign_container)?.takeUnless { it.isHidden }
            ?: getSupportFragmentManager().findFragmentById(IdRes.fragment_container)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        if (current is NewEsignFragment) {
            toolBarTitle.setText(getString(StringRes.new_envelope))
        } else if (current is SelectSignerFragment) {
            toolBarTitle.setText(getString(StringRes.select_signers))
        } else if (current is ActionPreviewFragment) {
            val title: String =
                if (viewModel.isReady) {
                    getString(StringRes.preview_ready)
                } else if (viewModel.hasActiveItem()) {
                    getString(StringRes.preview_editing)
                } else {
                    getString(StringRes.preview)
                }
            toolBarTitle.setText(title)
        } else if (current is TitledFragment) {
            val title = current.getToolbarTitle()
            toolBarTitle.setText(title)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_new_envelope)
        EventBus.getDefault().register(this)
        // The provider hands back the same view model after a configuration change, so signers is
        // cleared first to avoid adding the intent's signers twice.
        viewModel = ViewModelProvider(this)[NewEnvelopeViewModel::class.java]
        viewModel.ownerId = getTemplateId()
        viewModel.envelopeId = getEnvelopeId()
        viewModel.draftId = getDestBinderId()
        viewModel.signers.clear()
        val signers = getSigners()
        if (signers != null && !signers.isEmpty()) {
            viewModel.signers.addAll(signers)
        }
        // Runs on every creation, including recreation, so the view model is always re-derived
        // from the intent after the ids and signers above are set.
        initState(viewModel)
        toolbar = findViewById(IdRes.toolbar)
        toolBarTitle = toolbar.findViewById(IdRes.toolbar_title)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeButtonEnabled(true)
        }
        // super.onBackPressed pops the top fragment, or finishes the activity when the stack is
        // empty, matching the back or close icon.
        toolbar.setNavigationOnClickListener { super.onBackPressed() }
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragments itself.
        if (savedInstanceState == null) {
            var fragment: BaseFragment
            // An action extra means an existing action is being edited, so the flow starts at the
            // envelope form. Otherwise it starts at signer selection.
            if (actionObject != null) {
                fragment = NewEsignFragment.newInstance(getDestBinderId())
                toolbar.setTitle(getString(StringRes.new_envelope))
            } else {
                fragment = SelectSignerFragment.newInstance()
            }
            getSupportFragmentManager().beginTransaction()
                .add(IdRes.fragment_container, fragment)
                .commit()
            // Runs the add now so that refreshToolbar at the end of onCreate can find the fragment
            // and set its title.
            getSupportFragmentManager().executePendingTransactions()
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        stepDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Per the log text, 223 and 224 are the deletion cases; the last argument is true only for
        // 224.
        when (event.getType()) {
            223, 224 -> {
                Log.d(
                    "NewEnvelopeActivity",
                    "handleEvents: ACTION_ACTION_OBJECT_DELETED/ACTION_WORKFLOW_STEP_DELETED"
                )
                if (viewModel.hasActiveItem()) {
                    BinderActionUtil.showActionCompletedOrDeletedAlert(
                        this, 75,
                        null, event.getType() == 224
                    ) { finish() }
                }
            }

            225 -> {
                Log.d("NewEnvelopeActivity", "handleEvents: ACTION_WORKFLOW_STEP_FINISHED")
                if (viewModel.hasActiveItem()) {
                    // Kept in stepDialog so a following 232 event does not stack a second alert on
                    // top of it.
                    stepDialog = BinderActionUtil.showActionFinishedAlert(
                        this, true,
                        75, null
                    ) { finish() }
                }
            }

            226 -> {
                Log.d("NewEnvelopeActivity", "handleEvents: ACTION_ACTION_OBJECT_FINISHED")
                // Unlike the other cases, this alert is shown even without an active item, and its
                // dialog is not stored.
                BinderActionUtil.showActionFinishedAlert(
                    this,
                    false, 75, null
                ) { finish() }
            }

            232 -> {
                // When the step-finished alert is already showing, the flow-finished alert is
                // skipped.
                val stepFinished = stepDialog?.isShowing == true
                Log.d(
                    "NewEnvelopeActivity",
                    "handleEvents: ACTION_FLOW_FINISHED, step finished dialog shown? $stepDialog"
                )
                if (viewModel.hasActiveItem() && !stepFinished) {
                    BinderActionUtil.showFlowFinishedAlert(this) { finish() }
                }
            }
        }
    }

    private fun getTemplateId(): String? {
        return getIntent().getStringExtra(
            "template_id"
        )
    }

    /**
     * Returns null when the intent has no signers extra. The cast is unchecked, so element types
     * are not verified here.
     */
    private fun getSigners(): ArrayList<DSRecipientList.Item>? {
        @Suppress("UNCHECKED_CAST")
        return getIntent().getSerializableExtra(
            "signers"
        ) as ArrayList<DSRecipientList.Item>?
    }

    private fun getTemplateName(): String? {
        return getIntent().getStringExtra(
            "template_name"
        )
    }

    private fun getTemplateDes(): String? {
        return getIntent().getStringExtra(
            "template_des"
        )
    }

    private fun getDestBinderId(): String? {
        return getIntent().getStringExtra(
            "dest_binder_id"
        )
    }

    private fun getEnvelopeId(): String? {
        return getIntent().getStringExtra(
            "envelope_id"
        )
    }

    private val actionObject: Parcelable?
        get() {
            val intent = getIntent()
            // API 33 and later use the typed overload; older versions use the untyped one.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("action_obj", Parcelable::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>("action_obj")
            }
        }

    private val currentStep: Parcelable?
        get() {
            val intent = getIntent()
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("current_step", Parcelable::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>("current_step")
            }
        }

    private fun getNewStepPosition(): Int {
        return getIntent().getIntExtra(
            "new_step_position",
            100
        )
    }

    /**
     * Refresh toolbar display while navigation between fragments.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    /**
     * Each factory targets this activity. Whether action_obj or current_step is set decides which
     * first fragment and which view-model fields onCreate fills.
     */
    companion object IntentFactory {
        /** Edits a DocuSign action of the binder: its envelope, made from its template. */
        fun createEditIntent(context: Context, destBinderId: String?, transaction: Transaction): Intent {
            // optString already yields an empty string for a missing key, so the elvis only covers
            // null data. No signers are passed, so the signers extra is left out.
            val data = transaction.getDataJson()
            return createTemplateIntent(
                context, data?.optString("template_id") ?: "", transaction.getEnvelopeId(), destBinderId,
                null, transaction.getTitle(), transaction.getDescription()
            )
        }

        fun createTemplateIntent(
            context: Context, templateId: String, envelopeId: String, destBinderId: String?,
            signers: List<DSRecipientList.Item?>?, templateName: String?, templateDes: String?
        ): Intent {
            val intent = Intent(context, NewEnvelopeActivity::class.java)
            // An Application context has no task of its own, so the activity must be started in a
            // new task.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("template_id", templateId)
            intent.putExtra("envelope_id", envelopeId)
            intent.putExtra("template_name", templateName)
            intent.putExtra("template_des", templateDes)
            // When destBinderId is null the extra is omitted, so getDestBinderId reads back null.
            if (destBinderId != null) {
                intent.putExtra("dest_binder_id", destBinderId)
            }
            if (signers != null) {
                intent.putExtra(
                    "signers",
                    signers as ArrayList<*>
                )
            }
            return intent
        }

        /**
         * Sets no template or envelope extras. Because action_obj is present, the screen opens on
         * NewEsignFragment, and initState turns the action into the active item.
         */
        @JvmStatic
        fun createActionIntent(
            context: Context,
            destBinderId: String,
            action: Transaction
        ): Intent {
            val intent = Intent(context, NewEnvelopeActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra(
                "action_type",
                action.transactionType
            )
            // The transaction is copied into a view object and wrapped so it can travel as a
            // Parcelable; initState unwraps it and converts it back.
            val actionObject = BinderTransactionVO()
            (actionObject as BinderTransactionVO).copyFrom(action)
            intent.putExtra("action_obj", ParcelUtils.wrap(actionObject))
            return intent
        }

        /**
         * Sets no action_obj, so the screen opens on signer selection. The copied step becomes
         * pendingStep, and newPosition is read back by getNewStepPosition.
         */
        fun createStepIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int,
            templateId: String,
            envelopeId: String,
            signers: List<DSRecipientList.Item?>?,
            templateName: String?,
            templateDes: String?
        ): Intent {
            val intent = Intent(context, NewEnvelopeActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra(
                "action_type",
                actionType
            )
            // Copying into WorkflowStepVO and wrapping it gives initState a Parcelable to unwrap
            // and turn back into a WorkflowStep through toWorkflowStep.
            val voCurrentStep = WorkflowStepVO()
            (voCurrentStep as WorkflowStepVO).copyFrom(currentStep)
            intent.putExtra("current_step", ParcelUtils.wrap(voCurrentStep))
            intent.putExtra("new_step_position", newPosition)
            intent.putExtra("template_id", templateId)
            intent.putExtra("envelope_id", envelopeId)
            intent.putExtra("template_name", templateName)
            intent.putExtra("template_des", templateDes)
            if (signers != null) {
                intent.putExtra(
                    "signers",
                    signers as ArrayList<*>
                )
            }
            return intent
        }
    }
}
