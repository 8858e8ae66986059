/*
 * Hosts a single FormFragment and sets up the toolbar according to a view type carried in the
 * launching intent. newIntent packs the form, an optional workflow step, a destination binder id
 * and a step position as intent extras, wrapping the models as Parceler value objects. onCreate
 * unwraps the form into the FormViewModel and picks the toolbar setup. Toolbar actions then reload
 * the fragment's web view, share the form as a PDF through the view model, or open
 * NewActionActivity to use the template. While alive, the activity listens on the default EventBus
 * and closes itself when an event concerns the form or step it shows.
 */
package com.belrazo.binder.ui.form

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseActivity
import event.BusEvent
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.model.BinderTransaction
import app.model.Transaction
import app.model.Room
import app.model.WorkflowStep
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import res.R
import share.ShareAsPdfTask
import share.ShareListener
import app.util.BinderActionUtil
import util.SharePermission
import app.util.UserNameUtil
import org.parceler.Parcels

class FormActivity : BaseActivity(), ShareListener {
    private lateinit var viewModel: FormViewModel
    /**
     * Whichever fragment sits in form_fragment_container, set in onCreate either from restored
     * fragment manager state or from a freshly created FormFragment.
     */
    private var currentFragment: Fragment? = null

    /**
     * Shared toolbar setup for the form preview, form filling and response types. It sets the
     * title and subtitle, inflates the form menu and maps its refresh and share items to
     * performRefresh and performShare. Any other item returns false, so the click is left
     * unhandled.
     */
    private fun initFormView(toolbar: MaterialToolbar, titleRes: Int, subtitle: String, initShareBtnVisible: Boolean) {
        Log.d(TAG, "initFormView: ")

        toolbar.title = getString(titleRes)
        toolbar.subtitle = subtitle
        menuInflater.inflate(R.menu.fragment_form, toolbar.menu)

        // Share starts hidden for the preview and filling types; only the response type passes a
        // value derived from the binder's share permission.
        toolbar.menu.findItem(R.id.share).isVisible = initShareBtnVisible
        toolbar.setOnMenuItemClickListener { item ->
            when {
                item.itemId == R.id.refresh -> {
                    performRefresh()
                    true
                }
                item.itemId == R.id.share -> {
                    performShare()
                    true
                }
                else -> {
                    Log.d(TAG, "initFormView: unknown menu!")
                    false
                }
            }
        }
    }

    private fun initTemplatePreview(toolbar: MaterialToolbar) {
        Log.d(TAG, "initTemplatePreview: ")
        toolbar.title = getString(R.string.Template_Preview)
        toolbar.subtitle = ""
        menuInflater.inflate(R.menu.fragment_form_preview, toolbar.menu)
        val useButtonItem = toolbar.menu.findItem(R.id.use_template)
        // The use_template item shows this custom button as its action view, so taps reach
        // performUse through the button's own listener rather than the toolbar's menu click
        // listener.
        val menuButton = MenuButton(this)
        val useText = getString(R.string.Use)
        menuButton.text = useText
        menuButton.setOnClickListener {
            performUse()
        }
        useButtonItem.actionView = menuButton
        // Only the template preview sets a back icon here; the navigation click listener set in
        // onCreate finishes the activity.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24px)
    }

    private fun performRefresh() {
        Log.d(TAG, "performRefresh: ")
        // Does nothing unless the hosted fragment is a FormFragment.
        val fragment = currentFragment as? FormFragment ?: return
        fragment.reloadWebView()
    }

    private fun performShare() {
        Log.d(TAG, "performShare: ")
        // shareAsPdf reports either a file attachment, which is handed to ShareAsPdfTask with this
        // activity as its listener, or an error code and message.
        viewModel.shareAsPdf({ fileAttachment ->
            val task: ShareAsPdfTask = ShareAsPdfTask(this, fileAttachment, false, this)
            task.execute(null)
        }, { errorCode, errorMessage ->
            if (isFinishing) return@shareAsPdf
            val builder = MaterialAlertDialogBuilder(this)
            // Code 3000 gets the insufficient-permission message; every other code gets the
            // generic printing failure message.
            if (errorCode == 3000) {
                builder.setTitle(R.string.Unable_to_share).setMessage(R.string.You_do_not_have_sufficient_permissions_to_share_attachment)
            } else {
                builder.setTitle(R.string.Unable_to_print).setMessage(R.string.Oops_something_went_wrong_while_printing_the_file_Please_try_again)
            }
            builder.setNegativeButton(R.string.Cancel, null)
                    .setPositiveButton(R.string.Got_it, null)
                    .show()
        })
    }

    private fun performUse() {
        Log.d(TAG, "performUse: ")
        val currentStep: Parcelable? = currentStep
        // A step extra exists only when newIntent received a current step. In that case the
        // template is inserted into the flow at stepPosition. Otherwise it goes to the destination
        // binder, and nothing starts when that id is null or empty, as with newIntent's default of
        // an empty string.
        if (currentStep != null) {
            Log.d(TAG, "performUse: add step to flow conversation.")
            // Also returns silently if the step parcel unwraps to null.
            val workflowStepVO = Parcels.unwrap(this.currentStep) as WorkflowStepVO? ?: return
            val step = workflowStepVO.toWorkflowStep()
            startActivity(NewActionActivity.createTransactionTemplateIntentAtStep(this, step.objectId, viewModel.form.transactionType, step, viewModel.form, stepPosition))
        } else {
            Log.d(TAG, "performUse: add to regular conversation.")
            if (!TextUtils.isEmpty(destBinderId)) {
                startActivity(NewActionActivity.createTransactionTemplateIntent(this, destBinderId!!, viewModel.form))
            }
        }
    }

    private val actionObject: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra("action_obj", Parcelable::class.java) else {
            intent.getParcelableExtra("action_obj") as? Parcelable
        }

    private val currentStep: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra("current_step", Parcelable::class.java) else {
            intent.getParcelableExtra("current_step") as? Parcelable
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)

        EventBus.getDefault().register(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        //create fragment
        val fm = supportFragmentManager
        // After recreation the fragment manager has already restored the fragment, so reusing it
        // here keeps a second FormFragment from being added to the container.
        currentFragment = fm.findFragmentById(R.id.form_fragment_container)
        if (currentFragment == null) {
            currentFragment = FormFragment.createInstance()
            fm.beginTransaction().add(R.id.form_fragment_container, currentFragment!!).commit()
        }
        //init view model
        viewModel = ViewModelProvider(this).get(FormViewModel::class.java)
        val formVO = Parcels.unwrap(actionObject) as BinderTransactionVO?
        if (formVO != null) {
            val form = formVO.toBinderTransaction()
            viewModel.initForm(form)
        }

        viewModel.viewType = viewType
        viewModel.templatePreview = isInFlowTemplate

        when (viewModel.viewType) {
            ViewType.TEMPLATE_PREVIEW -> {
                initTemplatePreview(toolbar)
            }
            ViewType.FORM_PREVIEW -> {
                initFormView(toolbar, R.string.Template_Preview, "", false)
            }
            ViewType.FORM_FILLING -> {
                initFormView(toolbar, R.string.Preview_Fill_and_Sign, "", false)
            }
            ViewType.RESPONSE -> {
                // The response subtitle names the assignee of the first step and appends the
                // localized Me text when that member is the current user; with no steps the
                // subtitle stays empty.
                val room = Room(viewModel.form.binder)
                val title = R.string.Response
                val stepList: List<Transaction.TransactionStep> = viewModel.form.steps
                var subtitle = ""
                if (stepList.isNotEmpty()) {
                    val recipient = (stepList[0]).assignee
                    val rname = UserNameUtil.getMemberDisplayName(recipient)
                    subtitle = getString(R.string.Requested_Email, if (recipient.isSelf) "$rname ${getString(R.string.Me)}" else rname)
                }

                val isCreator = false
                // Share visibility comes from SharePermission on the form's binder, evaluated here
                // with isCreator set to false.
                val permission = SharePermission(room, isCreator)
                initFormView(toolbar, title, subtitle, permission.canShare())
            }
            else -> {
            }
        }

    }

    override fun onDestroy() {
        // Matches the register call in onCreate, so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    // When the shown form or step is affected elsewhere, alert, request a reload (222) and close
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Branches with a payload cast event.data to the expected type and act only when it equals
        // the form or step held by the view model; unmatched codes are ignored.
        when (event.code) {
            227 -> {
                val form = event.data as BinderTransaction
                if (form == viewModel.form) {
                    BinderActionUtil.showWarningAlert(this) {
                        EventBus.getDefault().post(BusEvent(222))
                        finish()
                    }
                }
            }

            223 -> {
                val form = event.data as BinderTransaction
                if (form == viewModel.form) {
                    BinderActionUtil.showDeleteConfirmAlert(this, R.string.Form) {
                        EventBus.getDefault().post(BusEvent(222))
                        finish()
                    }
                }
            }

            224 -> {
                val step = event.data as WorkflowStep
                if (step == viewModel.form.workflowStep) {
                    BinderActionUtil.showDeleteAlert(this) {
                        EventBus.getDefault().post(BusEvent(222))
                        finish()
                    }
                }
            }

            // This code closes the activity at once, with no alert and no reload request.
            213 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_EVENT_CLOSE_CONTENT_LIBRARY")
                finish()
            }
            else -> {
            }
        }
    }

    private val destBinderId: String?
        get() = intent.getStringExtra("dest_binder_id")

    private val isInFlowTemplate: Boolean
        get() = intent.getBooleanExtra("in_flow_template", false)

    private val viewType: ViewType
        get() = intent.getSerializableExtra("view_type") as ViewType

    private val stepPosition: Int
        get() = intent.getIntExtra("step_position", 100)

    override fun onShareStateChanged(share: Boolean) {}

    companion object {
        private const val TAG = "FormActivity"

        fun newIntent(context: Context, viewType: ViewType, destBinderId: String? = "", form: Transaction, currentStep: WorkflowStep? = null, inFlowTemplate: Boolean = false, newPosition: Int = 100): Intent {
            val intent = Intent(context, FormActivity::class.java)
            // Starting an activity from an application context requires the new-task flag.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("view_type", viewType)
            intent.putExtra("dest_binder_id", destBinderId)
            // The form is copied into a value object and wrapped by Parceler so it can travel as a
            // Parcelable; onCreate reverses this with Parcels.unwrap.
            val formVO = BinderTransactionVO()
            formVO.copyFrom(form)
            intent.putExtra("action_obj", Parcels.wrap(formVO))
            intent.putExtra("in_flow_template", inFlowTemplate)
            // The step extra is left out entirely when no step is given, which sends performUse
            // down the regular conversation path.
            if (currentStep != null) {
                val stepVO = WorkflowStepVO()
                stepVO.copyFrom(currentStep)
                val wrap = Parcels.wrap(stepVO)
                intent.putExtra("current_step", wrap)
            }
            intent.putExtra("step_position", newPosition)

            return intent
        }
    }

}
