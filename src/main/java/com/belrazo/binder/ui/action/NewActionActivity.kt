/*
 * Hosts the screen for creating or editing one binder action. Companion factories pack a
 * destination binder id, an integer action type and optional extras into an Intent: an existing
 * action, a template, a workflow step, a file, a title, a description and a header title. onCreate
 * reads those extras back to pick a view model and the first fragment. A fresh launch fills the
 * view model from the extras, while a recreated activity only looks up the same activity-scoped
 * view model, so its state carries over. The toolbar icon and title are recomputed from the back
 * stack and the top fragment, and EventBus events about finished or deleted actions show alerts
 * that close the screen.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import acknowledgement.AcknowledgementFragment
import acknowledgement.AcknowledgementViewModel
import acknowledgement.AdditionalOptionsFragment
import app.approval.ApprovalFragment
import app.approval.ApprovalViewModel
import filerequest.FileRequestFragment
import filerequest.FileRequestViewModel
import com.belrazo.binder.ui.form.NewFormFragment
import com.belrazo.binder.ui.form.NewFormViewModel
import app.workflow.ActionSetupFragment
import com.belrazo.binder.ui.integration.IntegrationFragment
import com.belrazo.binder.ui.integration.IntegrationViewModel
import com.belrazo.binder.ui.integration.JumioFragment
import com.belrazo.binder.ui.integration.JumioViewModel
import com.belrazo.binder.ui.meetingrequest.MeetRequestSettingsFragment
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel
import com.belrazo.binder.ui.meetingrequest.MeetingRequestFragment
import com.belrazo.binder.ui.todo.NewTodoViewModel
import com.belrazo.binder.ui.todo.TodoAssigneesFragment
import com.belrazo.binder.ui.todo.TodoFragment
import todo2.NewTodoFragment
import todo2.TodoOptionsFragment
import todo2.TransactionTodoViewModel
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import network.ApiService
import base.BaseActivity
import event.BusEvent
import app.feed.action.ActionFactory
import app.feed.action.TransactionFormatter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import mepsdk.R
import app.model.BinderFile
import app.model.Feed
import app.model.Task
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import app.integration.api.JumioApi
import app.util.BinderActionUtil
import app.util.ItemUtils
import org.parceler.Parcels

/**
 * Listens to back stack changes so that each pushed or popped fragment updates the toolbar. The
 * viewModel field holds the model picked for the action type, or null for an unknown type.
 * stepDialog keeps only the alert shown for ACTION_WORKFLOW_STEP_FINISHED, so later events and
 * onDestroy can check whether it is still visible.
 */
class NewActionActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    // The toolbar view
    private lateinit var mToolbar: Toolbar
    // The title view inside of the toolbar
    private lateinit var mToolbarTitle: AppCompatTextView
    // View model of the current action type
    private var viewModel: ActionViewModel<*>? = null
    // Dialog shown on ACTION_WORKFLOW_STEP_FINISHED
    private var stepDialog: AlertDialog? = null

    /**
     * Every factory here writes "dest_binder_id" and "action_type". Each one differs only in which
     * of the other extras it adds, and onCreate and the getters below read those same keys, so a
     * renamed key must change in both places.
     */
    companion object IntentFactory {

        /**
         * Adds a step built from a transaction template at the given position after currentStep.
         * It builds on createWorkflowIntent and then adds the template, the integration service
         * and a header title.
         */
        fun createTransactionTemplateIntentAtStep(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            template: Transaction,
            newPosition: Int
        ): Intent {
            // createWorkflowIntent is called without serviceType here, so it never writes
            // "integration_service" itself. The template's own service is added below instead.
            val intent = createWorkflowIntent(
                context, destBinderId, actionType, currentStep, newPosition
            )

            // Only a non-null service is written. Without one, onCreate's type-78 branch falls
            // through to the non-Jumio integration screen.
            val integrationService = template.integrationService
            if (integrationService != null) {
                intent.putExtra("integration_service", integrationService)
            }

            // The model object is copied into a value object and wrapped with Parceler so it can
            // travel in the Intent. getActionTemplateTransaction later unwraps it back into a
            // Transaction.
            val bvo = BinderTransactionVO()
            bvo.copyFrom(template)
            intent.putExtra("action_template", Parcels.wrap(bvo))

            // TextUtils.isEmpty treats null and "" alike, so a template with no header title shows
            // its plain title in the toolbar instead.
            if (!TextUtils.isEmpty(template.getHeaderTitle())) {
                intent.putExtra("action_header_title", template.getHeaderTitle())
            } else {
                intent.putExtra("action_header_title", template.getTitle())
            }
            return intent
        }

        fun createTodoTemplateIntentAtStep(
            context: Context,
            destBinderId: String,
            currentStep: WorkflowStep,
            template: Task,
            newPosition: Int
        ): Intent {
            val intent = createWorkflowIntent(
                context,
                destBinderId,
                200,
                currentStep,
                newPosition
            )

            val todoVO = BinderTodoVO()
            todoVO.copyFrom(template)
            intent.putExtra("action_template", Parcels.wrap(todoVO))

            // Prefers the template name for the toolbar header and falls back to the task title
            // when the name is null or empty.
            if (!TextUtils.isEmpty(template.getTemplateName())) {
                intent.putExtra("action_header_title", template.getTemplateName())
            } else {
                intent.putExtra("action_header_title", template.getTitle())
            }
            return intent
        }

        /**
         * Creates an intent to start [NewActionActivity] that adds a new workflow step after the given step.
         */
        fun createWorkflowIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int = 100,
            serviceType: Class<out ApiService>? = null
        ): Intent {
            // The step is wrapped as a WorkflowStepVO under "current_step". initTodoModel and
            // initTransactionModel turn it back into pendingStep and take the workflow from it.
            // The default position of 100 matches the fallback in getNewStepPosition.
            val intent = Intent(context, NewActionActivity::class.java).apply {
                putExtra("dest_binder_id", destBinderId)
                putExtra("action_type", actionType)
                val bvo = WorkflowStepVO()
                bvo.copyFrom(currentStep)
                putExtra("current_step", Parcels.wrap(bvo))
                putExtra("new_step_position", newPosition)
                // Only the JumioApi class sets the service. It writes the exact string "Jumio"
                // that onCreate and restoreViewModel compare against to choose the Jumio view
                // model and fragment.
                if (serviceType == JumioApi::class.java) {
                    putExtra("integration_service", "Jumio")
                }
            }
            return intent
        }

        /**
         * Creates an intent to start [NewActionActivity] with a todo action.
         */
        @JvmStatic
        fun createTodoActionIntent(
            context: Context,
            destBinderId: String,
            action: Task,
            stepPosition: Int
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 200)
            val todoObj = BinderTodoVO()
            todoObj.copyFrom(action)
            intent.putExtra("action_obj", Parcels.wrap(todoObj))
            intent.putExtra("action_title", action.title)
            // The description is written only when present, so getActionDescription returns null
            // for tasks without one.
            if (!TextUtils.isEmpty(action.description)) {
                intent.putExtra("action_description", action.description)
            }
            // Add action header title
            intent.putExtra(
                "action_header_title", context.getString(R.string.header_todo_action)
            )
            return intent
        }

        /**
         * Creates an intent to start [NewActionActivity] with a transaction action.
         */
        @JvmStatic
        fun createTransactionActionIntent(
            context: Context,
            destBinderId: String,
            action: Transaction,
            stepPosition: Int
        ): Intent {
            // Opens an existing transaction for editing. The Intent's action type is the
            // transaction's own type, so onCreate picks the matching view model and fragment.
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", action.getTransactionType())
            val obj = BinderTransactionVO()
            obj.copyFrom(action)
            intent.putExtra("action_obj", Parcels.wrap(obj))
            // The service is written even when it is null. initTransactionModel then uses it as
            // binderName unless the action's own service is "Jumio".
            intent.putExtra(
                "integration_service",
                action.getIntegrationService()
            )
            // Add action header title
            val title = when (action.getTransactionType()) {
                // Types 10, 20, 30, 50 and 75 use fixed header strings. Any other type asks
                // ActionFactory for the edit title of this action; for example, type 40 goes
                // through TransactionFormatter.from(40) and forAction(action).getEditTitle().
                10 -> context.getString(R.string.header_approval)
                20 -> context.getString(R.string.header_acknowledgement)
                30 -> context.getString(R.string.header_file_request)
                50 -> context.getString(R.string.header_form)
                75 -> context.getString(R.string.header_action_type_75)
                else -> {
                    ActionFactory.from(
                        TransactionFormatter.from(action.getTransactionType()),
                        context,
                        action.getIntegrationService()
                    ).forAction(action).getEditTitle()
                }
            }
            // A null or empty title is left out. refreshToolbar then falls back to the fragment's
            // default title with auto-sizing on.
            if (!title.isNullOrEmpty()) {
                intent.putExtra("action_header_title", title)
            }
            return intent
        }

        fun createIntegrationIntent(
            context: Context,
            destBinderId: String,
            appId: String?
        ): Intent {
            // Starts a new integration action of type 78 with no action object or template. The
            // view model therefore starts without an active item.
            val intent = Intent(context, NewActionActivity::class.java).apply {
                putExtra("dest_binder_id", destBinderId)
                putExtra("action_type", 78)
                // With a null or empty appId the service extra is absent. getIntegrationService
                // returns null, and onCreate picks IntegrationViewModel rather than
                // JumioViewModel.
                if (!TextUtils.isEmpty(appId)) {
                    putExtra("integration_service", appId)
                }
            }
            return intent
        }

        /**
         * Creates an intent to start [NewActionActivity] with a given action type.
         *
         * @param context the context
         * @param transactionType the action type
         * @return the intent used to start new action screen.
         */
        fun createTransactionTypeIntent(
            context: Context,
            destBinderId: String,
            transactionType: Int
        ): Intent {
            // Carries only the binder id and type, so every other extra is absent and the action
            // starts empty. An unknown type reaches onCreate's else branch and no fragment is
            // added.
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", transactionType)
            return intent
        }

        /**
         * Creates an intent to start [NewActionActivity] with a chat.
         *
         * @param context the context
         * @param actionType The action type
         * @param feed the feed to convert to an action
         * @return the intent used to start new action screen.
         */
        @JvmStatic
        fun createFeedActionIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            feed: Feed
        ): Intent {
            // Prefills a new action from a chat feed item. Only feed types 102, 300, 200 and 201
            // add anything beyond the binder id and action type.
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            when (feed.type) {
                // For feed type 102 the board comment's text is copied only when the comment
                // exists and its text is non-empty.
                102 -> {
                    val bc = feed.getBoardComment()
                    if (bc != null && !TextUtils.isEmpty(bc.text)) {
                        if (actionType == 200) {
                            intent.putExtra("action_title", bc.text)
                        } else {
                            intent.putExtra("action_description", bc.text)
                        }
                    }
                }

                // For these feed types the attached file, if any, supplies "action_file_id" and a
                // display title taken from ItemUtils.getDisplayText.
                300,
                200,
                201 -> {
                    val file = feed.getFile()
                    if (file != null) {
                        intent.putExtra("action_file_id", file.getId())
                        intent.putExtra("action_title", ItemUtils
                            .getDisplayText(file))
                    }
                }

                else -> {}
            }

            return intent
        }

        /**
         * Creates an intent to start [NewActionActivity] with a binder file.
         *
         * @param context the context
         * @param actionType The action type
         * @param file the binder file to convert to an action
         * @return the intent used to start new action screen.
         */
        @JvmStatic
        fun createFileActionIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            file: BinderFile
        ): Intent {
            // Unlike createFeedActionIntent, the file is required here, so both the file id and
            // its display title are always written.
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            intent.putExtra("action_file_id", file.getId())
            intent.putExtra("action_title", ItemUtils.getDisplayText(file))
            return intent
        }

        fun createTransactionTemplateIntent(
            context: Context,
            destBinderId: String,
            action: Transaction
        ): Intent {
            // Starts a new transaction from a template. Nothing is written under "action_obj", so
            // the screen creates a new action instead of editing one.
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", action.getTransactionType())
            val obj = BinderTransactionVO()
            obj.copyFrom(action)
            intent.putExtra("action_template", Parcels.wrap(obj))
            if (!TextUtils.isEmpty(action.getHeaderTitle())) {
                intent.putExtra("action_header_title", action.getHeaderTitle())
            } else {
                intent.putExtra("action_header_title", action.getTitle())
            }
            // Only type 78 copies the template's integration service. Other types leave
            // "integration_service" unset, and binderName ends up null.
            if (action.getTransactionType() == 78) {
                intent.putExtra(
                    "integration_service",
                    action.getIntegrationService()
                )
            }
            return intent
        }

        /** [createTransactionTypeIntent] under the name the add-file menu uses. */
        @JvmStatic
        fun createActionIntent(context: Context, destBinderId: String, actionType: Int): Intent =
            createTransactionTypeIntent(context, destBinderId, actionType)

        /** [createFileActionIntent] under the name the page viewer uses. */
        @JvmStatic
        fun createFileIntent(context: Context, destBinderId: String, actionType: Int, file: BinderFile): Intent =
            createFileActionIntent(context, destBinderId, actionType, file)

        /** [createTransactionActionIntent] under the name the action details use. */
        @JvmStatic
        fun createEditIntent(context: Context, destBinderId: String, action: Transaction, stepPosition: Int): Intent =
            createTransactionActionIntent(context, destBinderId, action, stepPosition)

        /** [createTodoActionIntent] under the name the to-do details use. */
        @JvmStatic
        fun createTodoIntent(context: Context, destBinderId: String, action: Task, stepPosition: Int): Intent =
            createTodoActionIntent(context, destBinderId, action, stepPosition)

        /**
         * Creates an intent to start [NewActionActivity] with a todo template.
         *
         * @param context the context
         * @param action the todo template
         * @return the intent used to start new action screen.
         */
        fun createTodoTemplateIntent(
            context: Context,
            destBinderId: String,
            action: Task
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 200)
            val obj = BinderTodoVO()
            obj.copyFrom(action)
            intent.putExtra("action_template", Parcels.wrap(obj))
            // The template name wins for the header; the task title is used when the name is null
            // or empty.
            if (!TextUtils.isEmpty(action.getTemplateName())) {
                intent.putExtra("action_header_title", action.getTemplateName())
            } else {
                intent.putExtra("action_header_title", action.getTitle())
            }
            return intent
        }

        /**
         * Needed because onCreate turns off decor fitting, so the layout draws under the system
         * bars. The top inset pads the app bar, and the left, right and bottom insets pad the
         * root.
         */
        @JvmStatic
        private fun applyWindowInsets(
            appBar: AppBarLayout,
            root: View,
            view: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            // Keyboard insets are combined with the system bars, so the bottom padding grows to
            // the keyboard height while it is open. For example, a 48 px navigation bar under a
            // 900 px keyboard gives a bottom padding of 900.
            val types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            val i = insets.getInsets(types)
            // Only the top padding of the app bar changes, and only the sides and bottom of the
            // root change. The two views never both absorb the same edge.
            appBar.setPadding(appBar.paddingLeft, i.top, appBar.paddingRight, appBar.paddingBottom)
            root.setPadding(
                i.left,
                root.paddingTop,
                i.right,
                i.bottom
            )
            // Returns CONSUMED so child views do not apply the same insets a second time.
            return WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Builds the toolbar and either creates the first fragment and fills a new view model, or,
     * after recreation, only looks the view model up again. It then sets up the toolbar, the back
     * stack listener and inset handling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before anything can post events and unregistered in onDestroy. The handler
        // can therefore run at any point during the activity's life.
        EventBus.getDefault().register(this)
        // Makes the window draw edge to edge. The inset listener set at the end of onCreate
        // supplies the padding the system no longer adds.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_new_action)
        // Set the toolbar
        mToolbar = findViewById(R.id.toolbar)
        mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(mToolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        // The navigation icon runs the normal back handling. That pops a fragment when the back
        // stack has entries and otherwise closes the screen.
        mToolbar.setNavigationOnClickListener { this.onBackPressed(); }

        val fm = supportFragmentManager

        // The fragment and view model are set up only on a fresh start. After recreation the
        // FragmentManager restores the fragments, and adding one again here would stack a
        // duplicate.
        if (savedInstanceState == null) {
            var f: Fragment? = null
            val actionType = getActionType()
            Log.d("NewActionActivity", "onCreate: actionType=$actionType")
            when (actionType) {
                200 -> {
                    viewModel = ViewModelProvider(this)[NewTodoViewModel::class.java]
                    initTodoModel(viewModel as NewTodoViewModel)
                    f = TodoFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                78 -> {
                    // Type 78 is split on the service string. Only an exact "Jumio" picks the
                    // Jumio screen; any other value, or none, picks the general integration
                    // screen.
                    if (getIntegrationService() == "Jumio") {
                        viewModel = ViewModelProvider(this)[JumioViewModel::class.java]
                        initTransactionModel(viewModel as JumioViewModel)
                        f = JumioFragment.newInstance(
                            intent.getStringExtra("dest_binder_id")
                        )
                    } else {
                        viewModel = ViewModelProvider(this)[IntegrationViewModel::class.java]
                        initTransactionModel(viewModel as IntegrationViewModel)
                        f = IntegrationFragment.newInstance(
                            intent.getStringExtra("dest_binder_id")
                        )
                    }

                }

                10 -> {
                    viewModel = ViewModelProvider(this)[ApprovalViewModel::class.java]
                    initTransactionModel(viewModel as ApprovalViewModel)
                    f = ApprovalFragment.newInstance(
                        intent.getStringExtra("dest_binder_id")
                    )
                }

                20 -> {
                    viewModel = ViewModelProvider(this)[AcknowledgementViewModel::class.java]
                    initTransactionModel(viewModel as AcknowledgementViewModel)
                    f = AcknowledgementFragment.newInstance(
                        intent.getStringExtra("dest_binder_id")
                    )
                }

                30 -> {
                    viewModel = ViewModelProvider(this)[FileRequestViewModel::class.java]
                    initTransactionModel(viewModel as FileRequestViewModel)
                    f = FileRequestFragment.newInstance(
                        intent.getStringExtra("dest_binder_id")
                    )
                }

                50 -> {
                    viewModel = ViewModelProvider(this)[NewFormViewModel::class.java]
                    initTransactionModel(viewModel as NewFormViewModel)
                    f = NewFormFragment.createInstance(
                        intent.getStringExtra("dest_binder_id")
                    )
                }

                40 -> {
                    viewModel = ViewModelProvider(this)[MeetRequestViewModel::class.java]
                    initTransactionModel(viewModel as MeetRequestViewModel)
                    f = MeetingRequestFragment.newInstance(
                        intent.getStringExtra("dest_binder_id")
                    )
                }

                79 -> {
                    viewModel = ViewModelProvider(this)[TransactionTodoViewModel::class.java]
                    initTransactionModel(viewModel as TransactionTodoViewModel)
                    f = NewTodoFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                else -> {}
            }
            // Nothing is added for an unknown type, so the container stays empty and
            // refreshToolbar leaves the title untouched.
            f?.let {
                fm.beginTransaction().add(R.id.fragment_container, it).commit()
                // Runs the add right away so that refreshToolbar below can already find the
                // fragment with findFragmentById and set its title.
                fm.executePendingTransactions()
            }
        } else {
            // Only the viewModel field needs restoring. The ViewModelProvider returns the instance
            // that survived recreation with its state intact, so the init methods must not run
            // again and overwrite edits made so far.
            viewModel = restoreViewModel()
        }
        // Called once at startup because the back stack listener fires only on later changes.
        refreshToolbar()

        // Added after the initial fragment was committed, and the initial add does not use the
        // back stack. Later pushes and pops then trigger refreshToolbar.
        fm.addOnBackStackChangedListener(this)

        val root: View = findViewById(R.id.root_layout)
        val appBar = findViewById<AppBarLayout>(R.id.app_bar_layout)
        // The lambda captures the app bar and root found just above and hands each inset dispatch
        // to applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view: View, insets: WindowInsetsCompat ->
            applyWindowInsets(appBar, root, view, insets)
        }
    }

    /**
     * Looks up the activity-scoped view model of the current action type without filling it again.
     */
    private fun restoreViewModel(): ActionViewModel<*>? {
        // Must mirror the type-to-view-model mapping in onCreate. A mismatch would return a fresh,
        // empty view model of the wrong class instead of the one the restored fragment uses.
        val provider = ViewModelProvider(this)
        return when (getActionType()) {
            200 -> provider[NewTodoViewModel::class.java]
            // The same "Jumio" string test as in onCreate, so recreation resolves to the same
            // class.
            78 -> if (getIntegrationService() == "Jumio") {
                provider[JumioViewModel::class.java]
            } else {
                provider[IntegrationViewModel::class.java]
            }
            10 -> provider[ApprovalViewModel::class.java]
            20 -> provider[AcknowledgementViewModel::class.java]
            30 -> provider[FileRequestViewModel::class.java]
            50 -> provider[NewFormViewModel::class.java]
            40 -> provider[MeetRequestViewModel::class.java]
            79 -> provider[TransactionTodoViewModel::class.java]
            else -> null
        }
    }

    private fun initTodoModel(viewModel: NewTodoViewModel) {
        // The action object passed in, if any
        val bo = Parcels.unwrap(getActionObject()) as BinderTodoVO?
        viewModel.activeItem = bo?.toBinderTodo()

        // When editing an action that belongs to a workflow step, the workflow is built from that
        // step's object id and workflow. commitFlag records whether the step runs in parallel with
        // the previous one.
        viewModel.activeItem?.workflowStep?.let {
            // Find out the workflow of current step
            viewModel.workflow = Workflow(it.objectId, it.getWorkflow())
            viewModel.commitFlag = it.isParallelWithPrev()
        }
        // Stays null when there is no action object or the action has no workflow step.
        viewModel.currentStep = viewModel.activeItem?.workflowStep
        // The current step that is being appended
        val cs = Parcels.unwrap(getCurrentStep()) as WorkflowStepVO?
        var s: WorkflowStep? = null
        // When "current_step" is present, the workflow is taken from that step instead and
        // replaces any value set from the edited action just above.
        if (cs != null) {
            s = cs.toWorkflowStep()
            if (s != null) {
                // Find out the workflow of new step
                viewModel.workflow = Workflow(s.objectId, s.getWorkflow())
            }
        }
        // pendingStep is non-null only for intents built through createWorkflowIntent.
        // refreshToolbar uses it to choose the back icon and the preview-step title.
        viewModel.pendingStep = s
        viewModel.newStepPosition = getNewStepPosition()
        // These fields take the description, file id and title extras, each null when absent, and
        // the template from "action_template" read as a Task.
        viewModel.binderViewToken = getActionDescription()
        viewModel.targetBinderId = getActionFileId()
        viewModel.commitBinderId = getActionTitle()
        viewModel.sourceItem = getActionTemplateTodo()
    }

    /**
     * Same sequence as initTodoModel but for transaction view models. It also sets binderName,
     * which is later passed to the completed-or-deleted alert.
     */
    private fun initTransactionModel(viewModel: BaseActionViewModel) {
        Log.d("NewActionActivity", "init: ")
        // The action object passed in, if any
        val bo = Parcels.unwrap(getActionObject()) as BinderTransactionVO?
        viewModel.activeItem = bo?.toBinderTransaction()
        // A workflow read from the edited action's step is overwritten below whenever a
        // "current_step" extra is also present.
        viewModel.activeItem?.workflowStep?.let {
            // Find out the workflow of current step
            viewModel.workflow = Workflow(it.objectId, it.getWorkflow())
            viewModel.commitFlag = it.isParallelWithPrev()
        }
        viewModel.currentStep = viewModel.activeItem?.workflowStep
        // The current step that is being appended
        val cs = Parcels.unwrap(getCurrentStep()) as WorkflowStepVO?
        var s: WorkflowStep? = null
        // Converts the wrapped step back into a WorkflowStep. A null result leaves pendingStep
        // null and keeps any workflow set from the edited action.
        if (cs != null) {
            s = cs.toWorkflowStep()
            if (s != null) {
                // Find out the workflow of new step
                viewModel.workflow = Workflow(s.objectId, s.getWorkflow())
            }
        }
        viewModel.pendingStep = s

        viewModel.newStepPosition = getNewStepPosition()
        viewModel.binderViewToken = getActionDescription()
        viewModel.targetBinderId = getActionFileId()
        viewModel.commitBinderId = getActionTitle()
        viewModel.sourceItem = getActionTemplateTransaction()
        // An edited action whose own service is "Jumio" always gets "Jumio" as binderName.
        // Otherwise the Intent's service extra is used, which can be null.
        if (viewModel.activeItem != null) {
            val action = viewModel.activeItem
            if (action!!.getIntegrationService() == "Jumio") {
                viewModel.binderName = "Jumio"
            } else {
                viewModel.binderName = getIntegrationService()
            }
        } else {
            viewModel.binderName = getIntegrationService()
        }
    }

    /**
     * API 33 and later need the typed overload; older versions use the untyped call. Parcelable is
     * requested because the Parceler wrapper, not the value object itself, is stored in the
     * Intent.
     */
    private fun getActionObject(): Parcelable? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra("action_obj", Parcelable::class.java)
        else
            intent.getParcelableExtra("action_obj")

    private fun getCurrentStep(): Parcelable? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra("current_step", Parcelable::class.java)
        else
            intent.getParcelableExtra("current_step")

    private fun getActionTitle(): String? =
        intent.getStringExtra("action_title")

    private fun getActionDescription(): String? =
        intent.getStringExtra("action_description")

    private fun getActionFileId(): String? =
        intent.getStringExtra("action_file_id")

    // This is used for updating the Header Title
    private fun getActionHeaderTitle(): String? =
        intent.getStringExtra("action_header_title")

    /**
     * Returns 0 when the extra is missing. No branch in onCreate or restoreViewModel matches 0.
     */
    private fun getActionType(): Int {
        return intent.getIntExtra("action_type", 0)
    }

    private fun getIntegrationService(): String? =
        intent.getStringExtra("integration_service")

    /**
     * Reads the same "action_template" key as getActionTemplateTodo and casts it to a transaction
     * value object. Only initTransactionModel calls this one.
     */
    private fun getActionTemplateTransaction(): Transaction? {
        val parcelable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra("action_template", Parcelable::class.java)
            else
                intent.getParcelableExtra("action_template")
        // Returns null when no template was passed, which is the case for every factory except the
        // template ones.
        if (parcelable != null) {
            val bo = Parcels.unwrap(parcelable) as BinderTransactionVO
            return bo.toBinderTransaction()
        }
        return null
    }

    private fun getActionTemplateTodo(): Task? {
        val parcelable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra("action_template", Parcelable::class.java)
            else
                intent.getParcelableExtra("action_template")
        if (parcelable != null) {
            val bo = Parcels.unwrap(parcelable) as BinderTodoVO
            return bo.toBinderTodo()
        }
        return null
    }

    // This is used for updating the position
    private fun getNewStepPosition(): Int =
        intent.getIntExtra(
            "new_step_position",
            100
        )

    /**
     * Unregisters from EventBus before the view goes away so that no handler runs against a
     * destroyed activity. A step dialog left on screen is dismissed along with the window.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // The safe call covers the case where no step-finished event ever arrived and stepDialog
        // is still null.
        if (stepDialog?.isShowing == true) {
            stepDialog?.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Reacts to the action or workflow being finished or deleted elsewhere. Each alert's callback
     * finishes this activity.
     */
    @Subscribe
    internal fun handleEvents(evt: BusEvent) {
        when (evt.code) {
            // ACTION_FLOW_FINISHED
            232 -> {
                // Checked so that the flow-finished alert is not shown on top of a step-finished
                // dialog that is still open.
                val shown = stepDialog?.isShowing == true
                Log.d(
                    "NewActionActivity",
                    "handleEvents: ACTION_FLOW_FINISHED, step finished dialog shown? $stepDialog"
                )
                // Shown only when the view model reports an active item, so a screen creating a
                // new action ignores this event.
                if (viewModel?.hasActiveItem() == true && !shown) {
                    BinderActionUtil.showFlowFinishedAlert(this) { finish() }
                }
            }

            // ACTION_ACTION_OBJECT_FINISHED
            226 -> {
                Log.d("NewActionActivity", "handleEvents: ACTION_ACTION_OBJECT_FINISHED")
                // Unlike the other cases, this alert does not check for an active item and is not
                // stored. It shows on any screen, and onDestroy does not dismiss it.
                BinderActionUtil.showActionFinishedAlert(
                    this,
                    false,
                    getActionType(),
                    getIntegrationService()
                ) { finish() }
            }

            // ACTION_WORKFLOW_STEP_FINISHED
            225 -> {
                Log.d("NewActionActivity", "handleEvents: ACTION_WORKFLOW_STEP_FINISHED")
                if (viewModel?.hasActiveItem() == true) {
                    // Stored so that a following ACTION_FLOW_FINISHED event can see it is already
                    // open and skip its own alert.
                    stepDialog = BinderActionUtil.showActionFinishedAlert(
                        this,
                        true,
                        getActionType(),
                        getIntegrationService()
                    ) { finish() }
                }
            }

            // ACTION_ACTION_OBJECT_DELETED / ACTION_WORKFLOW_STEP_DELETED
            223,
            224 -> {
                Log.d(
                    "NewActionActivity",
                    "handleEvents: ACTION_ACTION_OBJECT_DELETED/ACTION_WORKFLOW_STEP_DELETED"
                )
                if (viewModel?.hasActiveItem() == true) {
                    // Code 224 marks a deleted workflow step and 223 a deleted action object; the
                    // alert receives that as a boolean.
                    val isStepDeleted = evt.code == 224
                    BinderActionUtil.showActionCompletedOrDeletedAlert(
                        this,
                        getActionType(),
                        viewModel?.binderName,
                        isStepDeleted
                    ) { finish() }
                }
            }

            else -> {}
        }
    }

    /**
     * Fires after every push or pop, so the icon and title always match the fragment now on top.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    /**
     * Recomputes both the navigation icon and the title. The title depends on which fragment class
     * is in the container, and its header comes from the "action_header_title" extra.
     */
    private fun refreshToolbar() {
        // The close icon appears only on the first screen of a brand-new action: an empty back
        // stack, no active item, no pending step and no template. A null viewModel also counts as
        // new. Any other case shows a back arrow.
        val cnt = supportFragmentManager.backStackEntryCount
        Log.d("NewActionActivity", "refreshToolbar: count=$cnt")
        // Update navigation icon
        if (cnt <= 0 && viewModel?.hasActiveItem() != true && viewModel?.pendingStep == null && viewModel?.sourceItem == null) {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_back)
        }

        // The fragment now in the container decides the title. Classes that are not listed leave
        // the previous title and auto-size setting as they were.
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("NewActionActivity", "refreshToolbar: current=$current")
        // Update the title
        val actionHeaderTitle = getActionHeaderTitle()
        // Several branches set only the text and never call setTitleAutoSize, so those titles keep
        // whatever auto-size mode the previous screen left behind.
        when (current) {
            is ActionAssigneesFragment -> {
                mToolbarTitle.text = ""
            }
            is ActionMultipleAssigneesFragment -> {
                mToolbarTitle.text = ""
            }

            is ActionPreviewFragment -> {
                // The preview title depends on context: appending a step takes priority, then
                // editing an existing action, and otherwise a new action.
                setTitleAutoSize(true)
                if (viewModel?.pendingStep != null) {
                    mToolbarTitle.text = getString(R.string.title_preview_step)
                } else {
                    if (viewModel?.hasActiveItem() == true) {
                        mToolbarTitle.text = getString(R.string.title_preview_edit)
                    } else {
                        mToolbarTitle.text = getString(R.string.title_preview_new)
                    }
                }
            }

            is ApprovalFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.title_approval)
                }
            }

            is AcknowledgementFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.title_acknowledgement)
                }
            }

            is AdditionalOptionsFragment -> {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.title_options)
            }
            is TodoAssigneesFragment -> {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.title_options)
            }

            is FileRequestFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.title_file_request)
                }
            }

            is MeetingRequestFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    // The default meeting-request title comes from ActionFactory's new-action
                    // title for type 40, with no integration service.
                    val f = ActionFactory.from(
                        TransactionFormatter.from(40),
                        this,
                        null
                    )
                    mToolbarTitle.text = f.getNewTitle()
                }
            }

            is TodoFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.title_todo)
                }
            }

            is MeetingScheduleFragment -> {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.title_schedule)
            }

            is NewFormFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    mToolbarTitle.text = getString(R.string.title_form)
                }
            }

            is JumioFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    val f = ActionFactory.from(
                        TransactionFormatter.from(78),
                        this,
                        getIntegrationService()
                    )
                    mToolbarTitle.text = f.getNewTitle()
                }
            }

            is ActionSetupFragment -> {
                // Chooses the edit or new setup title based on whether the view model has an
                // active item.
                if (viewModel?.hasActiveItem() == true) {
                    mToolbarTitle.setText(R.string.title_action_setup_edit)
                } else {
                    mToolbarTitle.setText(R.string.title_action_setup_new)

                }
            }

            is MeetRequestSettingsFragment -> {
                if (viewModel?.hasActiveItem() == true) {
                    mToolbarTitle.text = getString(R.string.title_meet_request_edit)
                } else {
                    mToolbarTitle.text = getString(R.string.title_meet_request_new)
                }
            }

            is NewTodoFragment -> {
                if (viewModel?.hasActiveItem() == true) {
                    val f = ActionFactory.from(
                        TransactionFormatter.from(79),
                        this,
                        null
                    )
                    mToolbarTitle.text = f.getEditTitle()
                } else {
                    val f = ActionFactory.from(
                        TransactionFormatter.from(79),
                        this,
                        null
                    )
                    mToolbarTitle.text = f.getNewTitle()
                }
            }

            is TodoOptionsFragment -> {
                mToolbarTitle.text = getString(R.string.title_options)
            }

            is IntegrationFragment -> {
                if(!TextUtils.isEmpty(actionHeaderTitle)) {
                    setTitleAutoSize(false)
                    mToolbarTitle.text = actionHeaderTitle
                }
                else {
                    setTitleAutoSize(true)
                    // An integration screen without a header title shows an empty title.
                    mToolbarTitle.text = ""
                }
            }

            else -> {}
        }
    }

    /**
     * Passing true lets long titles shrink from 20 sp down to 12 sp in steps of 1 sp. Passing
     * false turns auto-sizing off so a header title keeps the view's normal size.
     */
    private fun setTitleAutoSize(autoSizeText: Boolean) {
        if (autoSizeText) {
            // Uniform auto-sizing picks the largest size between 12 and 20 sp at which the text
            // fits the view's width and height.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mToolbarTitle,
                12,
                20,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            // AUTO_SIZE_TEXT_TYPE_NONE turns auto-sizing off, so the view goes back to its own
            // text size.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                mToolbarTitle,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
        }
    }
}
