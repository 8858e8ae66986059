/*
 * Shows a read-only preview of an action held by an ActionViewModel, with a send button in the
 * options menu that commits it and finishes the host activity once the commit succeeds.
 * onViewCreated subscribes to the view model's commit-state and error events, then initViews binds
 * the views and builds the attachment list. updateHeaderViews then fills the header, due date,
 * title and description, and finally calls updateSteps and updateHintText. updateSteps inflates
 * one row per step through addStepView and shows the first step's actions as disabled buttons
 * through updateActionButtons. Numeric action types choose the header, hint and step texts, and
 * some types need a specific view model subclass.
 */
package com.belrazo.binder.ui.action

import acknowledgement.AcknowledgementViewModel
import android.os.Bundle
import android.text.TextUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import bus.EventHub
import color.ColorUtils2
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.ViewType
import com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.binder.ui.widget.TransactionProgressView
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.contacts.ContactItem
import app.core.AppContext
import app.model.BinderTransaction
import app.model.Transaction
import app.model.User
import app.model.WorkflowRole
import event.BusEvent
import app.links.FeatureChecks
import app.flow2.ApprovalStepData
import app.flow2.FileInfo
import icon.ActionIconLoader
import icon.IconType
import app.config.AppPlurals
import app.config.ColorRes
import app.config.ColorRes2
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.ResourceIds
import app.config.StringRes
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel
import app.steps.ApprovalHelper
import app.util.BinderActionUtil
import app.util.DateFormatUtils
import app.util.UserNameUtil
import app.util.WorkflowUtil

/**
 * Implements ActionFileListener so the attachment adapter built in initViews can report file taps
 * back to this fragment.
 */
open class ActionPreviewFragment : BaseFragment(), ActionFileListener {
  /**
   * Must be assigned before the view is created, because onCreateOptionsMenu, onViewCreated and
   * initViews all read it and an unassigned lateinit throws. createFragment assigns it.
   */
  lateinit var viewModel: ActionViewModel<*>

  /**
   * Kept so the send button can forward its taps here and so its action view can be swapped for a
   * progress layout during a commit. It stays null until the options menu is built.
   */
  private var sendMenuItem: MenuItem? = null

  private var stepHintText: TextView? = null
  private var dueDateText: TextView? = null
  private var statusText: TextView? = null
  private var primaryHintText: TextView? = null
  private var secondaryHintText: TextView? = null
  private var titleText: TextView? = null
  private var descriptionText: TextView? = null
  private var stepsContainer: LinearLayout? = null
  private var progressView: TransactionProgressView? = null
  private var progressCountText: TextView? = null
  private var actionsWrapper: LinearLayout? = null
  private var actionsContainer: LinearLayout? = null
  private var processingView: ProcessingView? = null

  /**
   * This is lateinit, unlike the nullable views around it, so updateHeaderViews must not run
   * before initViews has looked it up.
   */
  private lateinit var previewText: TextView
  private lateinit var customLayoutStub: ViewStub
  /**
   * Open so subclasses can override it; initViews assigns it and attaches the layout manager and
   * adapter.
   */
  open lateinit var attachmentsRecyclerView: RecyclerView
  private var statusIcon: ImageView? = null
  open var attachmentsLayout: LinearLayout? = null
  private var actionDivider: View? = null
  private lateinit var attachmentsAdapter: ActionFileAdapter

  /**
   * Read only when the options menu is built, because updateSendMenu is private and only called
   * there, so a change takes effect the next time the menu is recreated.
   */
  var sendEnabled = true

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(LayoutRes.fragment_action_preview, container, false)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    // Clearing first drops any items already in the menu, so rebuilding it after a failed commit
    // does not stack a second send item.
    menu.clear()
    inflater.inflate(MenuRes.action_preview, menu)
    sendMenuItem = menu.findItem(IdRes.menu_send)
    // Replaces the item's default view with a MenuButton whose label follows a fixed priority: a
    // pending step gives Add, otherwise an active item gives Save, otherwise Send.
    sendMenuItem?.let { action_send ->
      val sendButton = MenuButton(requireContext())
      if (viewModel.pendingStep != null) {
        sendButton.text = getString(StringRes.Add)
      } else {
        sendButton.text = getString(
          if (viewModel.hasActiveItem())
            StringRes.Save
          else
            StringRes.Send
        )
      }
      // The button routes through onOptionsItemSelected, so a tap on it and a plain menu selection
      // reach the same commit path.
      sendButton.setOnClickListener { view -> onSendClick(view) }
      action_send.setActionView(sendButton)
    }
    // Runs after the action view is set; if called earlier it would find no view to enable or
    // disable.
    updateSendMenu(sendEnabled)
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Only starts the commit; the outcome arrives later through commitStateEvents and errorEvents,
    // observed in onViewCreated.
    if (item.itemId == IdRes.menu_send) {
      viewModel.commit()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Without this call the fragment's onCreateOptionsMenu never runs and no send button appears.
    setHasOptionsMenu(true)
    super.onViewCreated(view, savedInstanceState)
    // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and are
    // registered again with each new view.
    viewModel.commitStateEvents.observe(viewLifecycleOwner) { status ->
      handleActionStatus(status)
    }
    viewModel.errorEvents.observe(viewLifecycleOwner) { result ->
      handleActionResult(result)
    }
    // initViews must come before updateHeaderViews, which writes into the views that initViews
    // looks up and reads the lateinit previewText.
    initViews(view)
    updateHeaderViews()
  }

  open fun updateAttachmentsVisibility(attachments: List<FileInfo>) {
    // Attachments are hidden for action type 30 even when files exist, and an empty list always
    // hides them.
    if (attachments.isNotEmpty() && viewModel.actionData.type != 30) {
      attachmentsLayout!!.visibility = View.VISIBLE
    } else {
      attachmentsLayout!!.visibility = View.GONE
    }
  }

  private fun onSendClick(view: View) {
    // sendMenuItem is already set when this runs, because the button that calls it is created
    // inside the let on that item.
    onOptionsItemSelected(sendMenuItem!!)
  }

  private fun handleActionResult(result: ActionCommitError?) {
    // The callback passed here finishes the host activity; showCommitErrorDialog decides when it
    // is invoked.
    showCommitErrorDialog(result, requireContext(), viewModel, {
      requireActivity().finish()
    })
  }

  private fun handleActionStatus(status: CommitStatus?) {
    when (status) {
      // Event 213 is posted only when there is a source item, and event 234 always; both are
      // posted before the activity finishes.
      CommitStatus.COMMITTED -> {
        if (viewModel.sourceItem != null) {
          EventHub.getDefault().post(BusEvent(this, 213))
        }
        EventHub.getDefault().post(BusEvent(this, 234))
        requireActivity().finish()
      }
      CommitStatus.COMMITTING -> {
        // Swaps the send button for a progress layout, so the button is gone until the menu is
        // rebuilt.
        sendMenuItem?.setActionView(LayoutRes.action_progress)
      }
      CommitStatus.FAILED -> {
        // Invalidating rebuilds the menu through onCreateOptionsMenu, which puts a fresh send
        // button back in place of the progress view.
        activity?.invalidateOptionsMenu()
      }
      else -> {
        // Reached for null and for any other status; nothing on screen changes.
        Log.d(TAG, "onViewCreated: unknown status!")
      }
    }
  }

  private fun updateSendMenu(enabled: Boolean) {
    Log.d(TAG, "updateSendMenu: enabled=${enabled}")
    // Does nothing if the menu item or its action view does not exist yet.
    sendMenuItem?.actionView?.let { actionView ->
      actionView.isEnabled = enabled
    }
  }

  override fun onFileClick(fileInfo: FileInfo) {
    // Looks the file up in uploadedFiles by its key and passes the result to openFile, which is
    // null when the key is absent.
    FileViewHolder.openFile(requireContext(), viewModel.uploadedFiles[fileInfo.getFileKey()])
  }

  override fun onFileRemove(file: FileInfo) {
    FileViewHolder.openFile(requireContext(), viewModel.uploadedFiles[file.getFileKey()])
  }

  open fun initViews(view: View) {
    // The explicit casts throw when the view is missing or is of another type; the other lookups
    // are assigned without a cast.
    attachmentsLayout = view.findViewById<View>(IdRes.layout_attachments) as LinearLayout
    stepHintText = view.findViewById(IdRes.tv_step_hint)
    dueDateText = view.findViewById<View>(IdRes.tv_due_date) as TextView
    stepsContainer = view.findViewById<View>(IdRes.layout_steps) as LinearLayout
    titleText = view.findViewById(IdRes.tv_title)
    descriptionText = view.findViewById(IdRes.tv_description)
    progressCountText = view.findViewById(IdRes.tv_progress_count)
    progressView = view.findViewById(IdRes.transaction_progress)
    actionsWrapper = view.findViewById(IdRes.layout_actions_wrapper)
    actionsContainer = view.findViewById(IdRes.layout_actions)
    processingView = view.findViewById(IdRes.processing_view)
    previewText = view.findViewById(IdRes.tv_preview_form)
    previewText.setOnClickListener { view -> onPreviewFormClick(view) }
    statusText = view.findViewById(IdRes.tv_action_type)
    statusIcon = view.findViewById(IdRes.iv_action_type)
    actionDivider = view.findViewById(IdRes.layout_action_hint)
    primaryHintText = view.findViewById(IdRes.tv_primary_hint)
    secondaryHintText = view.findViewById(IdRes.tv_secondary_hint)
    attachmentsRecyclerView = view.findViewById(IdRes.rv_attachments)
    attachmentsRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
    // The adapter receives the view model and this fragment as its ActionFileListener, so taps
    // come back to onFileClick and onFileRemove.
    attachmentsAdapter = ActionFileAdapter(
      requireContext(),
      viewModel,
      false,
      this,
      false
    )
    attachmentsRecyclerView.adapter = attachmentsAdapter
    customLayoutStub = view.findViewById(IdRes.custom_layout)
    // Only action type 40 inflates the meeting-request block into the stub. This path casts the
    // view model to MeetRequestViewModel, so type 40 with any other view model throws
    // ClassCastException.
    if (viewModel.actionData.type == 40) {
      customLayoutStub.setLayoutResource(LayoutRes.meet_request_preview)
      customLayoutStub.inflate()
      val mrDatePickerView = view.findViewById<MrDatePickerView>(IdRes.date_picker)
      mrDatePickerView.fragmentManager = childFragmentManager
      val meetRequestViewModel = viewModel as MeetRequestViewModel
      mrDatePickerView.availabilities = meetRequestViewModel.availabilities
      // The date picker shows the stored availabilities but does not let the user pick one.
      mrDatePickerView.setSelectable(false)
      val topicText = view.findViewById<TextView>(IdRes.tv_meet_info)
      val participantsText = view.findViewById<TextView>(IdRes.tv_participants)
      val topicCover = view.findViewById<MXCoverView>(IdRes.cover_participants)
      topicText.text = getString(StringRes.meet_info_format, meetRequestViewModel.meetRequest.duration)
      // The participant count both chooses the plural form and fills the format argument; for
      // example, 3 participants select the plural form and print 3.
      participantsText.text = AppContext.getQuantityString(
        AppPlurals.participants,
        meetRequestViewModel.meetRequest.participants.size,
        meetRequestViewModel.meetRequest.participants.size
      )
      // Builds a User list the same length as participants. Each item must be a ContactItem, and
      // an item whose data is not a User adds an empty User() rather than being skipped.
      val participants = ArrayList<User>()
      for (item in meetRequestViewModel.meetRequest.participants) {
        val participant = (item as ContactItem<*>).data
        if (participant is User) {
          participants.add(participant)
        } else {
          participants.add(User())
        }
      }
      CoverViewHelper.loadTwoItems(topicCover, participants)
      // Tapping the participants row opens the full list through onParticipantsClick.
      view.findViewById<View>(IdRes.layout_participants).setOnClickListener { view -> onParticipantsClick(view) }
    }
  }

  private fun updateHeaderViews() {
    // Picks the header title and icon by action type. Types 30 and 50 also show the hint divider
    // with two hint strings, type 50 reveals the form preview link, and type 200 makes web URLs in
    // the description clickable.
    when (viewModel.actionData.type) {
      30 -> {
        statusText?.text =
          BinderActionUtil.getActionTitle(viewModel.actionData.type, null)
        val iconId = BinderActionUtil.getDefaultActionIcon(viewModel.actionData.type)
        statusIcon?.setImageResource(iconId)
        actionDivider?.visibility = View.VISIBLE
        primaryHintText?.setText(StringRes.hint_primary_type30)
        secondaryHintText?.setText(StringRes.hint_secondary_type30)
      }
      50 -> {
        statusText?.setText(StringRes.form_title)
        statusIcon?.setImageResource(ResourceIds.ic_form)
        actionDivider?.visibility = View.VISIBLE
        primaryHintText?.setText(StringRes.form_hint_primary)
        secondaryHintText?.setText(StringRes.form_hint_secondary)
        previewText.visibility = View.VISIBLE
      }
      78 -> {
        // Type 78 uses the active item's own title and icon only when there is an active item and
        // its integrationService differs from the literal compared below. Otherwise it falls back
        // to the generic title and icon for the type and binder name.
        if (viewModel.hasActiveItem() && viewModel.activeItem != null) {
          // The cast throws if the active item is not a BinderTransaction, and statusIcon!! throws
          // if the icon view is missing.
          val onfidoItem = viewModel.activeItem as BinderTransaction
          if (onfidoItem.integrationService != "Jumio") {
            statusText?.text = BinderActionUtil.getTransactionTitle(onfidoItem)
            ActionIconLoader.load(
              requireContext(),
              onfidoItem,
              statusIcon!!,
              IconType.ACTION_ICON
            )
          } else {
            statusText?.text =
              BinderActionUtil.getActionTitle(viewModel.actionData.type, viewModel.binderName)
            statusIcon?.setImageResource(
              BinderActionUtil.getActionIcon(viewModel.actionData.type, viewModel.binderName)
            )
          }
        } else {
          statusText?.text =
            BinderActionUtil.getActionTitle(viewModel.actionData.type, viewModel.binderName)
          statusIcon?.setImageResource(
            BinderActionUtil.getActionIcon(viewModel.actionData.type, viewModel.binderName)
          )
        }
      }
      200 -> {
        statusText?.setText(StringRes.todo_title)
        statusIcon?.setImageResource(ResourceIds.ic_todo)
        descriptionText?.autoLinkMask = Linkify.WEB_URLS
      }
      else -> {
        statusText?.text =
          BinderActionUtil.getActionTitle(viewModel.actionData.type, viewModel.binderName)
        statusIcon?.setImageResource(
          BinderActionUtil.getActionIcon(
            viewModel.actionData.type,
            viewModel.binderName
          )
        )
      }
    }

    // Update due date
    val dueDate = viewModel.actionData.dueDate
    // A due date of zero or less counts as none and hides the text.
    dueDateText?.visibility = if (dueDate > 0) View.VISIBLE else View.GONE
    if (dueDate > 0) {
      // While a submission is in progress, the due date is shown as a duration in the secondary
      // colour. Otherwise it is shown as an activity time, in the error colour when it is today or
      // already past (for example one hour ago), and in the secondary colour when it is later.
      if (viewModel.isSubmissionInProgress) {
        dueDateText?.setTextColor(ColorUtils2.getColor(dueDateText, ColorRes.secondaryTextColor))
        dueDateText?.text =
          requireContext().resources.getString(
            StringRes.due_in_format,
            DateFormatUtils.formatDuration(context, dueDate)
          )
      } else {
        dueDateText?.text = DateFormatUtils.formatActivityTime(context, dueDate, false)
        if (DateFormatUtils.isToday(dueDate)) {
          dueDateText?.setTextColor(ColorUtils2.getColor(dueDateText, ColorRes.errorColor))
        } else if (dueDate < System.currentTimeMillis()) {
          dueDateText?.setTextColor(ColorUtils2.getColor(dueDateText, ColorRes.errorColor))
        } else {
          dueDateText?.setTextColor(ColorUtils2.getColor(dueDateText, ColorRes.secondaryTextColor))
        }
      }
    }

    // Update title and description
    titleText?.text = viewModel.actionData.title
    descriptionText?.text = viewModel.actionData.description
    // The description line is hidden when the description is null or empty.
    descriptionText?.visibility =
      if (TextUtils.isEmpty(viewModel.actionData.description)) View.GONE else View.VISIBLE
    titleText?.text = viewModel.actionData.title
    // updateSteps appends rows to stepsContainer without removing earlier ones, so this method
    // runs only once per view.
    updateAttachmentsVisibility(viewModel.attachedFiles)
    updateSteps()
    updateHintText()
  }

  private fun updateHintText() {
    // Only the first step group's completion_type is read. When stepGroups is null or empty, the
    // hint keeps its layout's visibility.
    if (viewModel.actionData.stepGroups != null && viewModel.actionData.stepGroups.length() > 0) {

      // completion_type 20 and completion_type 10 each pick a hint for action types 10, 20 and 79
      // and hide it for any other type. Any other value hides it, including a missing first group
      // or a missing key, which optInt reads as 0.
      when (viewModel.actionData.stepGroups.optJSONObject(0)?.optInt("completion_type")) {
        20 -> {
          stepHintText?.visibility = View.VISIBLE
          when (viewModel.actionData.type) {
            10 -> stepHintText?.setText(StringRes.hint_kind20_type10)
            20 -> stepHintText?.setText(StringRes.hint_kind20_type20)
            79 -> stepHintText?.setText(StringRes.hint_kind20_type79)
            else -> stepHintText?.visibility = View.GONE
          }
        }
        10 -> {
          stepHintText?.visibility = View.VISIBLE
          when (viewModel.actionData.type) {
            10 -> stepHintText?.setText(StringRes.hint_kind10_type10)
            20 -> stepHintText?.setText(StringRes.hint_kind10_type20)
            79 -> stepHintText?.setText(StringRes.hint_kind10_type79)
            else -> stepHintText?.visibility = View.GONE
          }
        }
        else -> {
          stepHintText?.visibility = View.GONE
        }
      }
    }
  }

  private fun updateSteps() {
    // For type 200 a single made-up step is built instead of reading actionData.steps: order 1,
    // the first assignee's user if there is one, and one mark-completed action styled as branding.
    val dataList =
      if (viewModel.actionData.type == 200) {
        val step = ApprovalStepData()
        step.order = 1
        if (!viewModel.assignees.isEmpty()) {
          step.assignee = viewModel.assignees[0].user
        }

        val action = Transaction.ApprovalAction(
          "1",
          "ACTION_TYPE_TODO_MARK_COMPLETED",
          this@ActionPreviewFragment.getString(StringRes.mark_completed),
          "",
          "",
          false,
          false,
          false,
          ""
        ).apply { style = "branding" }
        step.actions.add(action)
        listOf(step)
      } else {
        viewModel.actionData.steps
      }
    // Nothing is drawn when the step list is null.
    dataList?.let { dataList1 ->
      progressView!!.setMaxNum(dataList1.size)
      progressView!!.setProgressNum(1f)
      progressCountText?.setTextColor(ColorUtils2.getColor(progressCountText, ColorRes.secondaryTextColor))
      progressCountText?.text = "0/" + dataList1.size

      val height = dataList1.size
      // level is 1 (simple mode) when there is only one step or every step shares the first step's
      // order, and 3 otherwise. For example, orders 1,1,1 give 1 and orders 1,1,2 give 3.
      var level = if (height > 1) {
        val type = dataList1.first().order
        if (dataList1.all { it.order == type }) {
          // All steps have the same type
          1
        } else {
          // Not all steps have the same type.
          3
        }
      } else 1

      var stepsCount = 0
      var currentType = -1

      // True when any assigned step has an assignee id that is a workflow variable name.
      val hasRoleVars = dataList1.filter { it.assignee != null }.any {
        // Has role variables in the assignee
        WorkflowUtil.isVariableName(it.assignee!!.userId)
      }

      // Display steps. Merge the same type.
      dataList1.forEach { step ->
        if (step.order != currentType) {
          // The number advances only when the order changes from the previous step, so orders
          // 1,1,2 are numbered 1,1,2 and orders 1,2,1 are numbered 1,2,3.
          stepsCount++
        }
        currentType = step.order
        // showRoles is always true when there is no active item and a pending step exists.
        // Otherwise it is true when the current step's status is 0 or any assignee is a role
        // variable; a null currentStep with no variables gives false.
        addStepView(
          level,
          step,
          stepsCount,
          stepsContainer,
          if (!viewModel.hasActiveItem() && viewModel.pendingStep != null)
            true
          else
            viewModel.currentStep?.status == 0 || hasRoleVars
        )
      }
      // Only the first step's actions are offered as buttons.
      if (dataList1.isNotEmpty()) {
        // Update the action button status.
        updateActionButtons(dataList1[0])
      }
    }
  }

  private fun addStepView(
    level: Int,
    stepData: ApprovalStepData,
    stepNum: Int,
    parent: ViewGroup?,
    showRoles: Boolean
  ) {
    // dataType is the order of the first real step, or 1 when there are none. The made-up type-200
    // step has order 1, so it matches dataType when actionData.steps is empty.
    val stepDataList = viewModel.actionData.steps
    val dataType = if (stepDataList != null && stepDataList.isNotEmpty()) {
      viewModel.actionData.steps!![0].order
    } else {
      1
    }
    // At level 1 every row picks the pending or the current layout by showRoles and hides its
    // connector. At level 3 only rows sharing dataType's order use the current layout when
    // showRoles is false; rows from other order groups always use the pending layout.
    val stepView = if (level == 1) {
      // Simple mode.
      if (showRoles) {
        LayoutInflater.from(context).inflate(LayoutRes.item_action_step, null, false)
      } else {
        LayoutInflater.from(context).inflate(LayoutRes.item_action_step_current, null, false)
      }.also {
        it.findViewById<View>(IdRes.step_connector).visibility = View.GONE
      }
    } else {
      if (dataType == stepData.order) {
        if (showRoles) {
          LayoutInflater.from(context).inflate(LayoutRes.item_action_step, null, false)
        } else {
          LayoutInflater.from(context).inflate(LayoutRes.item_action_step_current, null, false)
        }
      } else {
        LayoutInflater.from(context).inflate(LayoutRes.item_action_step, null, false)
      }
    }
    val stepNumText = stepView.findViewById<TextView>(IdRes.tv_step_number)
    val coverView = stepView.findViewById<MXCoverView>(IdRes.iv_avatar)
    val assigneeNameText = stepView.findViewById<TextView>(IdRes.tv_assignee_name)
    val meText = stepView.findViewById<TextView>(IdRes.tv_me)
    val policyText = stepView.findViewById<TextView>(IdRes.tv_step_status)
    val lockImage = stepView.findViewById<ImageView>(IdRes.iv_lock)
    val progressBar = stepView.findViewById<MXGroupStepsProgressView>(IdRes.trans_group_step_progress)
    val roleImage = stepView.findViewById<ImageView>(IdRes.iv_role)

    // The step number is emphasised only for rows in the first order group that are not showing
    // roles.
    if (dataType == stepData.order && !showRoles) {
      stepNumText.setTextColor(ColorUtils2.getColor(stepNumText, ColorRes.primaryTextColor))
    }
    roleImage.visibility =
      if (FeatureChecks.shouldShowRoleIcon(stepData.assignee)) View.VISIBLE else View.GONE
    assigneeNameText.text = if (stepData.assignee != null) {
      UserNameUtil.getShortName(stepData.assignee!!)
    } else {
      getString(StringRes.no_assignee)
    }
    meText.visibility = if (stepData.assignee?.isMyself() == true) View.VISIBLE else View.GONE
    // progressColor falls back to 0 when the accent colour cannot be resolved. Both colours may be
    // overwritten below for level-3 rows in the current group.
    var progressColor = ColorUtils2.getColorOrDefault(requireContext(), ColorRes.accentColor, 0)
    var defColor = requireContext().resources.getColor(ColorRes2.policy_background)
    // A role assignee gets a placeholder cover; every other assignee, null included, goes through
    // loadItemCover.
    if (stepData.assignee is WorkflowRole) {
      coverView.visibility = View.VISIBLE
      CoverViewHelper.loadPlaceholder(coverView)
    } else {
      coverView.visibility = View.VISIBLE
      CoverViewHelper.loadItemCover(coverView, stepData.assignee, false)
    }
    if (level == 1) {
      // Level 1 with roles shows a pending label on the policy background. For type 75, role 100
      // gets the copy label and every other role gets the will-sign label.
      if (showRoles) {
        val policyTextValue =
          if (viewModel.actionData.type == 75) {
            when (stepData.role) {
              100 -> getString(StringRes.Receives_A_Copy)
              else -> getString(StringRes.will_sign)
            }
          } else {
            getString(StringRes.step_pending)
          }
        ApprovalHelper.setPolicyTextWithBackground(policyText, policyTextValue, progressColor, defColor)
      } else {
        // For type 75, status 20 marks the step as done and shows it in the completed colour,
        // reading Received for role 100 and Signed for other roles; other statuses use the primary
        // text colour. Every other type shows In Progress.
        val (text, color) = if (viewModel.actionData.type == 75) {
          when (stepData.status) {
            20 -> {
              if (stepData.role == 100) {
                Pair(
                  getString(StringRes.Received),
                  resources.getColor(ColorRes2.completed_color)
                )
              } else {
                Pair(
                  getString(StringRes.Signed),
                  resources.getColor(ColorRes2.completed_color)
                )
              }
            }
            else -> {
              if (stepData.role == 100) {
                Pair(
                  getString(StringRes.Receives_A_Copy),
                  ColorUtils2.getColor(policyText, ColorRes.primaryTextColor)
                )
              } else {
                Pair(
                  getString(StringRes.Signing_x),
                  ColorUtils2.getColor(policyText, ColorRes.primaryTextColor)
                )
              }
            }
          }
        } else {
          Pair(
            getString(StringRes.In_Progress),
            ColorUtils2.getColor(policyText, ColorRes.primaryTextColor)
          )
        }
        ApprovalHelper.setPolicyText(policyText, text, color)
      }
      lockImage?.visibility = View.GONE
      progressBar.visibility = View.GONE
    } else {
      // Level 3 labels each row with its merged step number and chooses among the pending, current
      // and future texts.
      stepNumText?.text = (stepNum).toString()
      lockImage?.visibility = View.GONE
      val policyTextValue = if (showRoles) {
        when (viewModel.actionData.type) {
          75 -> {
            if (stepData.role == 100) {
              getString(StringRes.Receives_A_Copy)
            } else {
              getString(StringRes.will_sign)
            }
          }
          else -> getString(StringRes.step_pending)
        }
      } else if (dataType == stepData.order) {
        val (text, color) = if (viewModel.actionData.type == 75) {
          if (stepData.status == 20) {
            Pair(
              if (stepData.role == 100) {
                getString(StringRes.Received)
              } else {
                getString(StringRes.Signed)
              },
              resources.getColor(ColorRes2.completed_color)
            )
          } else {
            Pair(
              if (stepData.role == 100) {
                getString(StringRes.Receives_A_Copy)
              } else {
                getString(StringRes.Signing_x)
              },
              ColorUtils2.getColor(policyText, ColorRes.primaryTextColor)
            )
          }
        } else {
          Pair(
            getString(StringRes.In_Progress),
            ColorUtils2.getColor(policyText, ColorRes.primaryTextColor)
          )
        }
        // Zeroing defColor and taking the state colour as progressColor sends the current row down
        // the plain-text branch below.
        defColor = 0
        progressColor = color
        text
      } else {
        // Future step
        when (viewModel.actionData.type) {
          // Rows from another order group count as future steps. Type 30 has its own not-started
          // text, type 75 repeats the role-based labels, and every other type shows the generic
          // not-started text.
          30 -> requireContext().getString(StringRes.future_step_type30)
          75 -> {
            if (stepData.role == 100) {
              getString(StringRes.Receives_A_Copy)
            } else {
              getString(StringRes.will_sign)
            }
          }
          else -> requireContext().getString(StringRes.step_not_started)
        }
      }
      // A cleared background color means the text is shown without a background.
      if (policyText != null && defColor == 0) {
        ApprovalHelper.setPolicyText(policyText, policyTextValue, progressColor)
      } else {
        ApprovalHelper.setPolicyTextWithBackground(policyText, policyTextValue, progressColor, defColor)
      }
    }
    // Rows are inflated without a parent, so they appear only once added here; a null parent drops
    // the row.
    if (parent != null) {
      parent.addView(stepView)
    }
  }

  private fun updateActionButtons(step: ApprovalStepData) {
    // Earlier buttons are removed and the wrapper hidden first, so an empty or null action list
    // leaves the section hidden.
    actionsWrapper?.visibility = View.GONE
    actionsContainer?.removeAllViews()

    val approvalActions = step.actions
    if (approvalActions == null || approvalActions.isEmpty()) {
      actionsWrapper?.visibility = View.GONE
      return
    }
    actionsWrapper?.visibility = View.VISIBLE
    // Two or fewer actions sit side by side with equal weight and horizontal margins; three or
    // more stack vertically with margins on every side.
    val weight = approvalActions.size <= 2
    actionsContainer?.orientation =
      if (weight) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    approvalActions.forEachIndexed { index, it ->
      if (it.type != "ACTION_TYPE_DECLINE") {
        // A style of branding selects the branded button layout, which the made-up type-200 action
        // uses.
        val layoutId = if (TextUtils.equals(it.style, "branding")) {
          LayoutRes.action_button_branding
        } else {
          LayoutRes.action_button
        }
        val child = LayoutInflater.from(requireContext()).inflate(layoutId, null, false)
        val actionButton = child.findViewById<Button>(IdRes.btn_action)
        val margin =
          ActivityNavigator.dpToPx(AppContext.getContext(), 8f)
        if (weight) {
          val params = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
          )
          params.setMargins(
            margin, 0, margin, 0
          )
          actionButton.layoutParams = params
        } else {
          val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          )
          params.setMargins(
            margin, margin, margin, margin
          )
          actionButton.layoutParams = params
        }
        // Every button is disabled and tagged with its action, so the preview shows the buttons
        // without acting on them.
        actionButton.isEnabled = false
        actionButton.tag = it
        when (it.type) {
          "ACTION_TYPE_APPROVE" -> {
            actionButton.setText(StringRes.approve)
          }
          "ACTION_TYPE_DECLINE" -> {
            actionButton.setText(StringRes.decline)
          }
          "ACTION_TYPE_DONE" -> {
            actionButton.setText(StringRes.mark_completed)
          }
          "ACTION_TYPE_CONFIRM" -> {
            actionButton.setText(StringRes.confirm)
          }
          "ACTION_TYPE_FILL_FORM" -> {
            actionButton.setText(StringRes.fill_form)
          }
          "ACTION_TYPE_UPLOAD" -> {
            actionButton.setText(StringRes.upload)
          }
          "ACTION_TYPE_SIGN" -> {
            actionButton.setText(StringRes.sign)
          }
          "ACTION_TYPE_START_VERIFICATION" -> {
            actionButton.setText(StringRes.start_verification)
          }
          "ACTION_TYPE_REOPEN" -> {
            actionButton.setText(StringRes.reopen)
          }
          "ACTION_TYPE_ACKNOWLEDGE" -> {
            // This cast needs an AcknowledgementViewModel for any acknowledge action. The label
            // asks the user to read first when forced reading is on and files are still pending.
            val acknowledgementViewModel = viewModel as AcknowledgementViewModel
            if (acknowledgementViewModel.forceReading && viewModel.hasPendingFiles()) {
              actionButton.setText(StringRes.acknowledge_after_reading)
            } else {
              actionButton.setText(StringRes.acknowledge)
            }
          }
          "ACTION_TYPE_TODO_MARK_COMPLETED" -> {
            actionButton.setText(StringRes.mark_completed)
          }
          else -> {
            // For custom action, use action title first.
            if (!TextUtils.isEmpty(it.title)) {
              // A custom action with an empty title keeps the layout's default text.
              actionButton.text = it.title
            }
          }
        }
        actionsContainer?.addView(child)
        if (it.type == "ACTION_TYPE_UPLOAD") {
          // An upload action also gets a disabled more button, but only when there is more than
          // one step and no file is attached.
          if (viewModel.actionData.steps.size > 1 && viewModel.attachedFiles.size == 0) {
            // Add a "more" button for the upload step.
            val childOptional = LayoutInflater.from(requireContext())
              .inflate(LayoutRes.action_button_more, null, false)
            val optionalButton = childOptional.findViewById<Button>(IdRes.btn_action_more)
            if (optionalButton != null) {
              val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
              )
              params.setMargins(
                0, 0, ActivityNavigator.dpToPx(
                  requireContext(), 4f
                ), 0
              )
              optionalButton.layoutParams = params
              optionalButton.isEnabled = false
            }
            actionsContainer?.addView(childOptional)
          }
        }
      }
    }
    // The container is made visible only after every button has been added.
    actionsContainer?.visibility = View.VISIBLE
  }

  private fun onPreviewFormClick(view: View) {
    // Only a BaseActionViewModel can open the preview. It uses the active item if there is one,
    // else the target item, and that item must be a non-null BinderTransaction.
    when (viewModel) {
      is BaseActionViewModel -> {
        val transactionViewModel = (viewModel as BaseActionViewModel)
        val formId = if (transactionViewModel.hasActiveItem()) {
          transactionViewModel.activeItem
        } else {
          transactionViewModel.targetItem
        }
        startActivity(
          FormActivity.newIntent(
            requireContext(),
            ViewType.FORM_PREVIEW,
            form = formId!! as BinderTransaction
          )
        )
      }
      else -> {
        // Do nothing.
      }
    }
  }

  private fun onParticipantsClick(view: View) {
    // Needs a MeetRequestViewModel, and only the type-40 layout wires this click. It passes a new
    // list of the participants plus the host and organizer user ids, either of which is null when
    // absent.
    startActivity(
      MeetRequestParticipantActivity.createIntent(
        requireContext(),
        (viewModel as MeetRequestViewModel).run {
          meetRequest.participants.toList()
        },
        (viewModel as MeetRequestViewModel).run {
          meetRequest.host?.userId
        },
        (viewModel as MeetRequestViewModel).run {
          meetRequest.organizer?.userId
        }
      )
    )
  }

  companion object {
    private const val TAG = "ActionPreviewFragment"

    /**
     * The type parameter only constrains the argument; the result is always a plain
     * ActionPreviewFragment with its view model set, which onViewCreated needs.
     */
    fun <T : ActionViewModel<*>> createFragment(viewModel: T): Fragment {
      return ActionPreviewFragment().apply {
        this.viewModel = viewModel
      }
    }
  }
}
