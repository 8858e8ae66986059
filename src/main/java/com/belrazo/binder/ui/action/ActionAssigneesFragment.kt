/*
 * Lets the user choose who carries out an action and then moves action creation on to its next
 * screen. The choices live in a fixed array of slots: one slot, or two for a single-step file
 * request. The slots are seeded from the view model's assignee list and shown by the inner
 * adapter. Tapping a row opens ReassignMemberActivity, and its result is written into the slot at
 * selectedIndex. The Next item checks the slots, writes them back into viewModel.assignees, and
 * replaces the container with a fragment chosen by the view model's type. viewModel must be set
 * through create before the view exists, because every handler reads it.
 */
package com.belrazo.binder.ui.action

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.config.FeatureFlags
import app.R
import app.approval.ApprovalViewModel
import base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import acknowledgement.AcknowledgementViewModel
import app.contacts.ContactItem
import app.action.Assignee
import filerequest.FileRequestViewModel
import integration.IntegrationInputsFragment
import com.belrazo.binder.ui.integration.IntegrationViewModel
import integration.JumioInputsFragment
import com.belrazo.binder.ui.integration.JumioViewModel
import app.links.FeatureChecks
import meetrequest.MeetRequestInputsFragment
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel
import app.model.User
import app.model.WorkflowRole
import org.parceler.Parcels
import app.meet.SessionManager
import ui.BinderViewModel
import app.util.UserNameUtil

/**
 * Flow: onViewCreated fills the slots, row taps go to the picker, picker results go into the
 * slots, and Next writes the slots to the view model and navigates.
 */
class ActionAssigneesFragment : BaseFragment() {
    /**
     * Kept so that the Add button in showConfirmDialog can run the Next handler again once the
     * empty slots are filled.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * The same instance is handed to the next-step fragments, and onViewCreated gives it back to
     * any of them it finds by tag.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * One entry per adapter position, where null means the slot is empty. The size is fixed in
     * onViewCreated, and the view model's list is only changed from this array when Next is
     * pressed.
     */
    private lateinit var assignees: Array<User?>

    private lateinit var roleRecyclerView: RecyclerView
    private lateinit var errorView: View
    /**
     * Slot that the picker result is written into, so it has to be set before each launch.
     */
    private var selectedIndex = 0

    /**
     * True only for a BinderViewModel whose memberCheckMode equals 10. When true, service accounts
     * are refused both in the picker result and at Next.
     */
    private fun isRoleLimited(): Boolean {
        return viewModel is BinderViewModel && (viewModel as BinderViewModel).memberCheckMode == 10
    }

    /**
     * True only for a BinderViewModel with a non-null binder whose isUserType is false. It decides
     * whether slots may stay empty at Next and whether the delete button is shown.
     */
    private fun isNoAssigneeAllowed(): Boolean {
        if (viewModel is BinderViewModel) {
            val binder = viewModel.binder
            if (binder != null && !binder.isUserType) {
                return true
            }
        }
        return false
    }

    /**
     * Needs a non-null binder, because the !! throws otherwise. The current user id is sent only
     * when the selected slot is filled, so an empty slot opens the picker with no current
     * assignee.
     */
    private fun buildReassignIntent(): Intent {
        val k_ = viewModel.binder!!
        val e1_ = assignees[selectedIndex]
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)

        val extras = Bundle()
        extras.putInt("invite_type", 28)
        extras.putBoolean("is_role_supprot", viewModel.canCommitDirectly())
        extras.putBoolean("is_role_enable", viewModel.isStandardAction)
        extras.putBoolean("is_create_edit", true)
        if (e1_ != null) {
            extras.putString("current_assignee_user_id", e1_.userId)
        }
        // Parcels.wrap makes the binder's value object Parcelable so it can travel as an Intent
        // extra.
        extras.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(k_)))

        intent.putExtras(extras)

        return intent
    }

    /**
     * Stops at the first filled slot for which viewModel.isAssigneeSelectable returns true. Empty
     * slots never count, so an all-empty array gives false.
     */
    private fun hasConflictingAssignee(): Boolean {
        for (e1 in assignees) {
            if (e1 != null && viewModel.isAssigneeSelectable(e1)) {
                return true
            }
        }
        return false
    }

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the fragment is started. Cancelled results, or results without data, change nothing,
     * and the contact extra is assumed to be present.
     */
    private val assignLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val intent = result.data!!
            val isBoardMember = intent.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = intent.getBooleanExtra("is_team_board_member", false)
            val selectUser = intent.getParcelableExtra<ContactItem<*>>("contact")!!.getData() as User?

            fun updateAssignee() {
                assignees[selectedIndex] = selectUser
                roleRecyclerView.adapter!!.notifyItemChanged(selectedIndex)

                if (!hasConflictingAssignee()) {
                    errorView.visibility = View.GONE
                }
            }

            // Uses equals, so picking the same user again for this slot leaves everything as it
            // is.
            if (selectUser == assignees[selectedIndex]) return@registerForActivityResult
            // Workflow roles skip the service-account, duplicate and board-membership checks.
            if (selectUser is WorkflowRole) {
                updateAssignee()
            } else if (selectUser != null && !assignees.contains(selectUser)) {
                // The alert returns without touching the slot.
                if (selectUser.isServiceAccount && isRoleLimited()) {
                    AndroidUtils.showServiceAccountNotAllowedAlert(requireContext())
                    return@registerForActivityResult
                }
                // The slot changes only if the user confirms the dialog; dismissing it leaves the
                // old value.
                if (!isBoardMember) {
                    AndroidUtils.showNotBoardMemberConfirm(requireContext()) { _, _ -> updateAssignee() }
                } else {
                    // This alert is only informational, and the assignment still happens right
                    // after it.
                    if (isTeamBoardMember) {
                        AndroidUtils.showTeamBoardMemberAlert(requireContext(), selectUser.isServiceAccount)
                    }
                    updateAssignee()
                }
            } else {
                updateAssignee()
            }
        }
    }

    /**
     * On Add, fills the empty slots with the session user, redraws every row, then runs the Next
     * handler again so the filled slots are checked from the start. Cancel leaves the slots
     * untouched.
     */
    private fun showConfirmDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.add_role_or_email_dlg_title)
            .setMessage(R.string.add_role_or_email_dlg_message)
            .setPositiveButton(R.string.Add) { _, _ ->
                // Every empty role gets the current user
                for (i in assignees.indices) {
                    if (assignees[i] == null) {
                        assignees[i] = SessionManager.getInstance().getCurrentUser()
                    }
                }
                roleRecyclerView.adapter!!.notifyItemRangeChanged(0, assignees.size)
                // Does nothing when no menu has been created yet.
                nextMenuItem?.also { onOptionsItemSelected(it) }
            }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    /**
     * The menu is cleared first so that Next is the only item. Its id 831 is the value
     * onOptionsItemSelected matches. A custom MenuButton replaces the default item view, so its
     * click listener has to forward to onOptionsItemSelected by hand.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.clear()

        val item = menu.add(2022, 831, 0, R.string.Next)
        nextMenuItem = item
        // MenuItem content descriptions exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            item.contentDescription = getString(R.string.selectA11nNextStep)
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val actionView = MenuButton(requireContext())
        actionView.text = getString(R.string.Next)
        actionView.setOnClickListener { onOptionsItemSelected(item) }
        item.actionView = actionView
    }

    /**
     * Handles only the Next id and returns true on every path through it, whether or not
     * navigation happened. Every other id goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            831 -> {
                // True when at least one slot is still empty.
                val isEmpty = assignees.any { it == null }
                val hasConflict = hasConflictingAssignee()
                // The error view is only shown here. It is hidden again by updateAssignee once no
                // slot conflicts.
                if (hasConflict) {
                    errorView.visibility = View.VISIBLE
                }
                // Only slot 0 is checked for a service account, and the handler returns before any
                // dialog or navigation.
                if (isRoleLimited()) {
                    val e1_ = assignees[0]
                    if (e1_ != null && e1_.isServiceAccount) {
                        AndroidUtils.showServiceAccountNotAllowedAlert(requireContext())
                        return true
                    }
                }
                // Both dialogs stop navigation. With assign-to-self on, the Add button can fill
                // the slots and re-enter this handler; otherwise the user must fill the slots
                // themselves.
                if (!isNoAssigneeAllowed() && isEmpty) {
                    if (FeatureFlags.isAssignToSelfEnabled()) {
                        showConfirmDialog()
                    } else {
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.Leave_Empty_Title)
                            .setMessage(R.string.Leave_Empty_Content)
                            .setPositiveButton(R.string.OK, null)
                            .show()
                    }
                } else if (!hasConflict) {
                    // The list is cleared and rebuilt from the slots. An empty slot only gets this
                    // far when isNoAssigneeAllowed() is true, and is written as an entry without a
                    // user. So slots [A, null] and [A, B] both write two Assignee entries in
                    // slot order.
                    viewModel.assignees.clear()
                    if (!isEmpty || isNoAssigneeAllowed()) {
                        for (e1 in assignees) {
                            viewModel.assignees.add(Assignee(null, e1))
                        }
                    }

                    if (viewModel is BaseActionViewModel) {
                        (viewModel as BaseActionViewModel).prepareAction()
                    }
                    // The first matching type wins, so a view model that is both Jumio and
                    // Integration opens the Jumio screen. The chosen name is used as the fragment
                    // tag, which is how onViewCreated finds the fragment later.
                    var fragmentToShow: Fragment
                    var backStackName: String
                    if (viewModel is JumioViewModel) {
                        fragmentToShow = JumioInputsFragment.create(viewModel as JumioViewModel)
                        backStackName = JumioInputsFragment.TAG
                    } else if (viewModel is IntegrationViewModel) {
                        fragmentToShow = IntegrationInputsFragment.create(viewModel as IntegrationViewModel)
                        backStackName = IntegrationInputsFragment.TAG
                    } else if (viewModel is MeetRequestViewModel) {
                        fragmentToShow = MeetRequestInputsFragment.create(viewModel as MeetRequestViewModel)
                        backStackName = MeetRequestInputsFragment.TAG
                    } else {
                        fragmentToShow = ActionPreviewFragment.createFragment(viewModel)
                        backStackName = "action_preview_fragment"
                    }
                    // addToBackStack(null) lets Back return here. The view is then rebuilt, so
                    // onViewCreated seeds the slots again from the list written above.
                    getParentFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragmentToShow, backStackName)
                        .addToBackStack(null)
                        .commit()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the Next item never appears.
        setHasOptionsMenu(true)

        val titleTextView: TextView = view.findViewById(R.id.title)
        // The title comes from the view model's type; any type not listed gets the generic
        // assignees title.
        titleTextView.setText(
            when (viewModel) {
                is ApprovalViewModel -> R.string.Action_Approve_Assignee
                is AcknowledgementViewModel -> R.string.Action_Acknowledge_Assignee
                is FileRequestViewModel -> R.string.Action_Upload_Assignee
                is NewFormViewModel -> R.string.Complete_Assignee
                is MeetRequestViewModel -> R.string.action_meet_roles_header
                else -> R.string.Action_Assignees
            })

        errorView = view.findViewById(R.id.action_assignees_error)
        roleRecyclerView = view.findViewById(R.id.action_assignees_role_list)
        roleRecyclerView.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        roleRecyclerView.setAdapter(AssigneeAdapter())

        // Two slots only for a FileRequestViewModel whose wasSingleStep is true; every other case
        // gets one slot.
        val adapterItemCount = if (viewModel is FileRequestViewModel && (viewModel as FileRequestViewModel).wasSingleStep) 2 else 1
        assignees = arrayOfNulls<User?>(adapterItemCount)
        // Entries without a user are dropped and the rest fill the slots in order, with any extras
        // ignored. For example, a list of [no user, A, B] gives [A] with one slot and [A, B] with
        // two.
        val selectedAssignees = viewModel.assignees.filter { e1 -> e1.user != null }
        for (i in selectedAssignees.indices) {
            if (i < adapterItemCount) {
                assignees[i] = selectedAssignees[i].user
            }
        }

        // Next-step fragments still in the parent manager, for example after coming back or after
        // recreation, get this fragment's view model back. The casts assume that a fragment found
        // by a given tag was created for the matching view-model type.
        var fragment = getParentFragmentManager().findFragmentByTag("action_preview_fragment")
        if (fragment is ActionPreviewFragment) {
            fragment.viewModel = viewModel
        }
        fragment = getParentFragmentManager().findFragmentByTag(JumioInputsFragment.TAG)
        if (fragment != null && fragment is JumioInputsFragment) {
            fragment.viewModel = viewModel as JumioViewModel
        }
        fragment = getParentFragmentManager().findFragmentByTag(IntegrationInputsFragment.TAG)
        if (fragment != null && fragment is IntegrationInputsFragment) {
            fragment.viewModel = viewModel as IntegrationViewModel
        }

        fragment = getParentFragmentManager().findFragmentByTag(MeetRequestInputsFragment.TAG)
        if (fragment != null && fragment is MeetRequestInputsFragment) {
            fragment.viewModel = viewModel as MeetRequestViewModel
        }
    }

    /**
     * The views looked up by id in onViewCreated and in the view holder come from this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_assignee, container, false)
    }


    /**
     * Reads the outer slot array directly, so every change to the array is followed by a notify
     * call. The code does this in updateAssignee, showConfirmDialog and onDeleteClicked.
     */
    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        override fun getItemCount(): Int {
            return assignees.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_workflow_roles, parent, false)
            return AssigneeViewHolder(view)
        }

        /**
         * Every view property and listener is set on each bind, so recycled rows do not keep an
         * earlier slot's state.
         */
        override fun onBindViewHolder(viewHolder: AssigneeViewHolder, index: Int) {
            viewHolder.roleNameView.setText(R.string.Assignee_Name)
            viewHolder.promptView.visibility = View.GONE
            // For file requests, row 0 is labelled Task and row 1 Review, each with a prompt. Rows
            // past index 1 would keep the generic label with an empty visible prompt.
            val isRoleFragment: Boolean = viewModel is FileRequestViewModel

            if (isRoleFragment) {
                viewHolder.promptView.visibility = View.VISIBLE
                when (index) {
                    0 -> {
                        viewHolder.roleNameView.setText(R.string.Task)
                        viewHolder.promptView.setText(R.string.action_role_task_prompt)
                    }

                    1 -> {
                        viewHolder.roleNameView.setText(R.string.Review)
                        viewHolder.promptView.setText(R.string.action_role_review_prompt)
                    }
                }
            }

            val roleUser = assignees[index]
            // Looked up only for filled slots. Its isDisabled flag decides between the disabled
            // row state and the normal one.
            val workflowResponse = if (roleUser == null) null else viewModel.findAssignee(roleUser.userId)
            if (roleUser == null) {
                viewHolder.userNameView.setText(R.string.action_add_assignee_text)
            } else if (roleUser is WorkflowRole) {
                viewHolder.userNameView.text = roleUser.roleLabel
            } else {
                viewHolder.userNameView.text = UserNameUtil.getDisplayName(roleUser)
            }

            // Workflow roles get the role badge. Service accounts get an icon only when the viewer
            // is not a service account.
            if (roleUser is WorkflowRole) {
                viewHolder.externalBadge.visibility = View.VISIBLE
                viewHolder.externalBadge.setImageResource(FeatureChecks.getRoleBadgeResId())
            } else if (roleUser != null && roleUser.isServiceAccount && !SessionManager.getInstance().getCurrentUser().isServiceAccount) {
                viewHolder.externalBadge.visibility = View.VISIBLE
                viewHolder.externalBadge.setImageResource(R.drawable.ic_service_user)
            } else {
                viewHolder.externalBadge.visibility = View.GONE
            }

            // Clearing a slot is offered only where empty slots are accepted at Next.
            viewHolder.deleteButton.visibility = if (roleUser != null && isNoAssigneeAllowed()) View.VISIBLE else View.GONE

            val background = viewHolder.layoutSelect.getBackground() as GradientDrawable
            // A disabled assignee cannot be cleared and the row does not respond to taps. The
            // reassign button takes the row's place and opens the same picker.
            if (workflowResponse != null && workflowResponse.isDisabled) {
                background.setColor(Color.parseColor("#1F1F1F1F"))
                viewHolder.userNameView.setTextColor(MaterialColors.getColor(viewHolder.userNameView, R.attr.dark_text_color_secondary))
                viewHolder.deleteButton.setColorFilter(MaterialColors.getColor(viewHolder.userNameView, R.attr.dark_text_color_secondary))
                viewHolder.deleteButton.visibility = View.GONE
                viewHolder.layoutSelect.setOnClickListener(null)
                viewHolder.reassignButton.visibility = View.VISIBLE
                viewHolder.reassignButton.setOnClickListener({ v -> onReassignClicked(index, v) })
            } else {
                background.setColor(MaterialColors.getColor(viewHolder.layoutSelect, R.attr.secondary_background_color))
                viewHolder.userNameView.setTextColor(MaterialColors.getColor(viewHolder.userNameView, R.attr.primary_text_color))
                viewHolder.deleteButton.setColorFilter(MaterialColors.getColor(viewHolder.layoutSelect, R.attr.colorControlNormal))
                viewHolder.deleteButton.setOnClickListener({ v -> onDeleteClicked(index, v) })
                viewHolder.layoutSelect.setOnClickListener({ v -> onRowClicked(index, v) })
                viewHolder.reassignButton.visibility = View.GONE
                viewHolder.reassignButton.setOnClickListener(null)
            }
        }

        /**
         * Same as onRowClicked; it only differs in which control starts it.
         */
        private fun onReassignClicked(position: Int, view: View) {
            selectedIndex = position

            assignLauncher.launch(buildReassignIntent())
        }

        /**
         * Only the local slot is cleared. The view model's list and the error view stay as they
         * are until the next Next or the next pick.
         */
        private fun onDeleteClicked(position: Int, view: View) {
            assignees[position] = null
            notifyItemChanged(position)
        }

        private fun onRowClicked(position: Int, view: View) {
            selectedIndex = position

            assignLauncher.launch(buildReassignIntent())
        }
    }

    /**
     * Finds each child view once per holder, so binding does no further lookups.
     */
    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val roleNameView: TextView = itemView.findViewById(R.id.tv_role_name)
        val layoutSelect: View = itemView.findViewById(R.id.layout_select)
        val userNameView: TextView = itemView.findViewById(R.id.tv_user_name)
        val externalBadge: AppCompatImageView = itemView.findViewById(R.id.iv_external_badge)
        val deleteButton: ImageView = itemView.findViewById(R.id.btn_delete)
        val reassignButton: MaterialButton = itemView.findViewById(R.id.btn_reassign)
        val promptView: TextView = itemView.findViewById(R.id.tv_prompt)
        private val divider: View = itemView.findViewById(R.id.divider)
    }

    companion object {
        /**
         * The simple class name.
         */
        val TAG: String = ActionAssigneesFragment::class.java.simpleName

        /**
         * The only place in this class that sets viewModel, so instances have to be made here and
         * not with the bare constructor.
         */
        fun create(viewModel: ActionViewModel<*>): ActionAssigneesFragment {
            val fragment = ActionAssigneesFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
