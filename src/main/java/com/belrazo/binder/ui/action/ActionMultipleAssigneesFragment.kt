/*
 * Lets the user build, order and check the list of assignees for an action before going on to its
 * preview. onViewCreated copies the view model's assignees into the inner AssigneeAdapter, moving
 * entries without a user into a separate removed list. Member picking through
 * ReassignMemberActivity, swipe removal, drag reordering, the order switch and the needed-by
 * choice change only the adapter and the fragment's own fields. Pressing Next checks the list and,
 * if it passes, writes assignees, signing order and assignee option back into the view model and
 * swaps in ActionPreviewFragment. viewModel must be set, as create does, before the view is
 * created.
 */
package com.belrazo.binder.ui.action

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import app.approval.ApprovalViewModel
import app.action.Assignee
import df.AssigneeOption
import df.AssigneeOrder
import base.BaseFragment
import ui.BinderViewModel
import color.ColorUtils2
import app.config.FeatureFlags
import config.R
import contract.ContactPickContract
import dialog.AlertDialogBuilder
import app.links.FeatureChecks
import app.meet.SessionManager
import model.ContactMember
import app.model.User
import parcel.ParcelUtils
import app.contacts.ContactItem
import swipemenu.SwipeMenuItem
import todo2.TransactionTodoViewModel
import app.util.UserNameUtil

class ActionMultipleAssigneesFragment : BaseFragment() {
    /**
     * Assigned by create and read straight away in onViewCreated; any access before it is set
     * throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ActionViewModel<*>
    private lateinit var menuNext : MenuItem
    private lateinit var errorView: View
    private lateinit var assigneeHeaderView: View
    private lateinit var adapter: AssigneeAdapter
    private lateinit var optionsView: View
    private lateinit var assigneesTitle: TextView
    private lateinit var orderTv: TextView
    private lateinit var orderSwitch: SwitchCompat
    private lateinit var addAssigneeButton: MaterialButton
    private lateinit var legacyTodoWarning: View
    private val isTodoMode: Boolean by lazy {
        viewModel is BinderViewModel
    }
    /**
     * Index into optionsText and the companion's fromIndex mapping: 0 anyone, 1 majority, 2 all.
     * The default 2 is replaced in onViewCreated by toIndex of the view model's option.
     */
    private var neededByOption = 2
    /**
     * Builds the launch intent for the member picker, passing flags taken from the view model and
     * the binder wrapped as a BinderObjectVO. The binder is dereferenced with !!, so a view model
     * without a binder throws here.
     */
    private fun createReassignIntent(): Intent {
        val binder = viewModel.binder!!
        val intent = Intent(requireActivity(), ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_role_supprot", viewModel.canCommitDirectly())
        bundle.putBoolean("is_role_enable", viewModel.isStandardAction)
        bundle.putBoolean("is_create_edit", true)
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binder)))
        intent.putExtras(bundle)
        return intent
    }

    /**
     * Returns true as soon as any shown assignee's user passes viewModel.isAssigneeSelectable, and
     * false for an empty list. Each shown entry must have a non-null user, or the !! throws.
     */
    private fun hasInvalidAssignee(): Boolean {
        for (assignee in adapter.assignees) {
            if (viewModel.isAssigneeSelectable(assignee.user!!)) {
                return true
            }
        }
        return false
    }

    private fun isNextEnabled(): Boolean {
        if (FeatureFlags.isTeamAssignDisabled()) {
            return true
        }

        if (isTodoMode && viewModel.binder?.isUserType == false) {
            return true
        }
        return adapter.assignees.isNotEmpty()
    }

    /**
     * Re-syncs controls after an assignee is added or removed. The error view is only hidden here,
     * never shown; the Next handler is what shows it.
     */
    private fun updateViews() {
        if (isTodoMode) {
            addAssigneeButton.isEnabled = adapter.assignees.isEmpty()
            addAssigneeButton.isClickable = adapter.assignees.isEmpty()
            // Goes through the action view because the Next item is drawn by a MenuButton;
            // menuNext must already exist from onCreateOptionsMenu.
            menuNext.actionView?.isEnabled = isNextEnabled()

        } else {
            menuNext.actionView?.isEnabled = isNextEnabled()
            if (!hasInvalidAssignee()) {
                errorView.visibility = View.GONE
            }
            assigneeHeaderView.visibility =
                if (adapter.assignees.isNotEmpty()) View.VISIBLE else View.GONE
            // The needed-by row appears only for a non-empty parallel list.
            optionsView.visibility =
                if (adapter.sequential || adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun requiresMemberCheck(): Boolean {
        // True only for a BinderViewModel whose memberCheckMode equals 10.
        return (viewModel is BinderViewModel && (viewModel as BinderViewModel).memberCheckMode == 10)
    }

    private fun hasValidBinder(): Boolean {
        // True only for a BinderViewModel whose binder reports isUserType as false; a null binder
        // gives false.
        return (viewModel is BinderViewModel && viewModel.binder?.isUserType == false)
    }

    /**
     * Offers to assign the current user when Next is pressed with an empty list. Choosing that
     * adds the user and runs the Next handler again, which now sees one assignee and goes on to
     * the remaining checks.
     */
    private fun showConfirmDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.no_assignee_title)
            .setMessage(R.string.no_assignee_message)
            .setPositiveButton(R.string.assign_to_me) { _, _ ->
                adapter.assignees.add(Assignee(user = SessionManager.getInstance().currentUser))
                updateViews()
                // The new entry was appended, so its index is size - 1.
                adapter.notifyItemInserted(adapter.assignees.size - 1)
                onOptionsItemSelected(menuNext)
            }.setNegativeButton(R.string.Cancel, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Drops any items already in the menu so only Next is shown.
        menu.clear()
        // Item id 213 is what onOptionsItemSelected matches on.
        menuNext = menu.add(2023, 213, 0, R.string.Next)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuNext.contentDescription = getString(R.string.next_button_description)
        }
        menuNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val menuButton =
            MenuButton(requireContext())
        menuButton.text = getString(R.string.Next)
        // A custom action view does not trigger the item's own selection, so the button forwards
        // clicks to onOptionsItemSelected by hand.
        menuButton.setOnClickListener { onOptionsItemSelected(menuNext) }
        menuButton.isEnabled = isNextEnabled()
        menuNext.setActionView(menuButton)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The checks run in order. An empty list without a valid binder asks to assign the current
        // user. A service-account first assignee under the member check shows a tip. A list
        // failing hasInvalidAssignee shows the error. Only otherwise are the edits committed.
        if (item.itemId == 213) {
            if (!hasValidBinder() && adapter.assignees.isEmpty()) {
                showConfirmDialog()
            } else if (requiresMemberCheck()
                && adapter.assignees.isNotEmpty()
                && adapter.assignees[0].user?.isServiceAccount == true
            ) {
                AndroidUtils.showTipDialog(requireContext())
            } else if (hasInvalidAssignee()) {
                // Rebinds every row along with showing the error.
                errorView.visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
            } else {
                // Rebuilds the view model's list from scratch: shown assignees first, in their
                // on-screen order, then the removed ones. Order, option and any
                // BaseActionViewModel preparation are all set before the preview is pushed.
                viewModel.run {
                    this.assignees.clear()
                    this.assignees.addAll(adapter.assignees)
                    // entries without a user are handed over as well
                    this.assignees.addAll(adapter.removedAssignees)
                    // A sequential list becomes SEQUENTIAL and a parallel one PARALLEL.
                    this.actionData.signingOrder = toOrder(adapter.sequential)
                    // For example, neededByOption 1 becomes MAJORITY.
                    this.actionData.assigneeOptions = fromIndex(neededByOption)
                    if (this is BaseActionViewModel) {
                        this.prepareAction()
                    }
                }
                // Adds to the back stack so Back returns to this screen. The tag is looked up
                // again in onViewCreated when this view is rebuilt.
                parentFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.container, ActionPreviewFragment.createFragment(
                            viewModel
                        ), "action_preview_fragment"
                    )
                    .addToBackStack(null)
                    .commit()
            }
            // The Next click is consumed whichever branch ran, including the ones that only show a
            // dialog or error.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and menuNext is never created.
        super.setHasOptionsMenu(true)

        // The array order must match the indexes used by toIndex and fromIndex.
        val optionsText = arrayOf(
            getString(R.string.needed_by_anyone),
            getString(R.string.needed_by_majority),
            getString(R.string.needed_by_all)
        )
        adapter = AssigneeAdapter()
        // Entries with a null user go to removedAssignees and are never shown, but they are handed
        // back to the view model on Next.
        viewModel.assignees.forEach { assignee ->
            if (assignee.user == null) {
                adapter.removedAssignees.add(assignee)
            } else {
                adapter.assignees.add(assignee)
            }
        }
        adapter.sequential =
            if (isTodoMode) false else isSequential(viewModel.actionData.signingOrder)
        neededByOption = toIndex(viewModel.actionData.assigneeOptions)

        view.findViewById<TextView>(R.id.action_assignees_title).setText(
            when (viewModel) {
                is ApprovalViewModel -> R.string.approval_assignees_label
                is TransactionTodoViewModel -> R.string.todo_assignees_label
                is BinderViewModel -> R.string.todo_assignees_label
                else -> R.string.action_assignees_label
            }
        )
        errorView = view.findViewById(R.id.action_assignees_error)
        assigneeHeaderView = view.findViewById(R.id.action_assignees_header)
        assigneesTitle = view.findViewById(R.id.assignees_title_tv)
        orderTv = view.findViewById(R.id.assignees_order_tv)
        val assigneesList: DragableRecyclerView = view.findViewById(R.id.action_assignees_list)
        optionsView = view.findViewById(R.id.action_assignees_options)
        orderSwitch = view.findViewById(R.id.action_assignees_order_switch)
        val neededByText: TextView = view.findViewById(R.id.action_assignees_option_needed_subtitle)
        legacyTodoWarning = view.findViewById(R.id.legacy_todo_warning)
        if (isTodoMode) {
            orderSwitch.visibility = View.GONE
            orderTv.visibility = View.GONE
            assigneesTitle.text = getString(R.string.todo_assignee_title)
            legacyTodoWarning.visibility = View.VISIBLE
            optionsView.visibility = View.GONE
        } else {
            legacyTodoWarning.visibility = View.GONE
            assigneeHeaderView.visibility =
                if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            optionsView.visibility =
                if (!adapter.sequential && adapter.assignees.isNotEmpty()) View.VISIBLE else View.GONE

            orderSwitch.isChecked = adapter.sequential
            // Only a real change updates the adapter. Turning sequential on resets needed-by to
            // all (index 2). Turning it off keeps the current choice. A full rebind shows or hides
            // the order numbers. Unlike updateViews, the options row is shown here on parallel
            // even when the list is empty.
            orderSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (adapter.sequential != isChecked) {
                    adapter.sequential = isChecked
                    if (isChecked) {
                        neededByOption = 2
                        neededByText.text = optionsText[2]
                    }
                    adapter.notifyDataSetChanged()
                }
                assigneesList.setLongPressDragEnabled(isChecked)
                optionsView.visibility =
                    if (isChecked) View.GONE else View.VISIBLE
            }
        }

        assigneesList.layoutManager = FixedLinearLayoutManager(requireContext())
        assigneesList.adapter = adapter
        // Each row gets one Remove swipe item; its click arrives at the listener set further down
        // with the row position.
        assigneesList.setMenuCreator { menu ->
            val deleteItem = SwipeMenuItem(requireContext())
            deleteItem.setBackground(R.color.swipe_menu_background)
            deleteItem.setWidth(resources.getDimensionPixelSize(R.dimen.swipe_menu_width))
            deleteItem.setTitle(R.string.Remove)
            deleteItem.setTitleSize(18)
            deleteItem.setTitleColor(
                ColorUtils2.getColor(
                    requireContext(),
                    R.attr.swipeMenuTitleColor,
                    0
                )
            )
            menu.addMenuItem(deleteItem)
        }
        assigneesList.setSwipeEnable(true)
        // Long-press dragging is allowed only while the list is sequential, matching the switch
        // listener.
        assigneesList.setLongPressDragEnabled(adapter.sequential)
        assigneesList.setOnItemDragListener(object : DragableRecyclerView.OnItemDragListener {
            override fun isDragEnabled(): Boolean {
                return false
            }

            override fun onItemMoved(
                view: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                fromPos: Int,
                targetViewHolder: RecyclerView.ViewHolder,
                toPos: Int,
                x: Int,
                y: Int
            ) {
                // Moves the entry so the list order matches the screen; Next copies that order
                // into the view model. For example, [A, B, C] moved from 0 to 2 gives [B, C, A].
                val item: Assignee = adapter.assignees.removeAt(fromPos)
                adapter.assignees.add(toPos, item)
                adapter.notifyItemMoved(fromPos, toPos)
            }

            // After a drag ends, the highlight is cleared and every row is rebound, so the order
            // numbers follow the new positions.
            override fun onItemClear(view: RecyclerView, viewHolder: RecyclerView.ViewHolder?) {
                viewHolder?.itemView?.setBackgroundColor(0)
                adapter.notifyDataSetChanged()
            }

            // Highlights the row while it is being dragged.
            override fun onItemSelected(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                viewHolder?.itemView?.setBackgroundResource(
                    R.drawable.assignee_drag_background
                )
            }
        })
        // Removing a row clears its user. The entry is kept in removedAssignees only if it has a
        // non-empty sequence, so it reaches the view model as a user-less entry; otherwise it is
        // dropped.
        assigneesList.setOnSwipedMenuItemClickListener { position, _, _, _ ->
            val item = adapter.assignees.removeAt(position)
            if (item.user != null) {
                item.user = null
                if (!item.sequence.isNullOrEmpty()) {
                    adapter.removedAssignees.add(item)
                }
            }
            adapter.notifyItemRemoved(position)
            // Rows after the removed one are rebound so their order numbers shift down. For
            // example, removing position 1 of 4 leaves 3 rows and rebinds positions 1 and 2.
            if (position < adapter.assignees.size) {
                adapter.notifyItemRangeChanged(position, adapter.assignees.size - position)
            }
            updateViews()
        }

        addAssigneeButton = view.findViewById<MaterialButton>(R.id.action_assignees_add)
        addAssigneeButton.setOnClickListener {
            // At 15 or more assignees, a limit dialog is shown instead of the picker.
            if (adapter.assignees.size >= 15) {
                AlertDialogBuilder(requireContext())
                    .setTitle(R.string.assignees_limit_title)
                    .setMessage(getString(R.string.assignees_limit_message, 15))
                    .setNegativeButton(R.string.OK, null)
                    .show()

            } else {
                reassignLauncher.launch(createReassignIntent())
            }
        }

        if (isTodoMode) {
            if (adapter.assignees.size >= 1) {
                addAssigneeButton.isEnabled = false
                addAssigneeButton.isClickable = false
            }
        }

        // Shows the option loaded from the view model; the dialog below preselects the same index
        // and stores the chosen one.
        neededByText.text = optionsText[neededByOption]
        view.findViewById<View>(R.id.action_assignees_option_needed).setOnClickListener {
            AlertDialogBuilder(
                requireContext()
            )
                .setTitle(R.string.option_needed_title)
                .setSingleChoiceItems(
                    optionsText, neededByOption
                ) { di, which ->
                    neededByOption = which
                    neededByText.text = optionsText[neededByOption]
                    di.dismiss()
                }
                .setNegativeButton(R.string.Cancel, null)
                .show()
        }

        // Hint text chosen by view-model type; BinderViewModel falls to the default hint.
        view.findViewById<TextView>(R.id.action_assignees_hint).setText(
            when (viewModel) {
                is ApprovalViewModel -> {
                    R.string.approval_assignees_hint
                }
                is TransactionTodoViewModel -> {
                    R.string.todo_assignees_hint
                }
                else -> {
                    R.string.action_assignees_hint
                }
            }
        )

        // When this view is rebuilt with a preview already in the manager, for example after
        // returning from it, the preview is pointed at the same view model.
        val previewFragment =
            parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (previewFragment is ActionPreviewFragment) {
            previewFragment.viewModel = viewModel
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_multiple_assignees, container, false)
    }

    // adds the member picked in ReassignMemberActivity to the assignees
    private val reassignLauncher = registerForActivityResult(ContactPickContract()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Both flags are read from the picker's result extras.
            val isBoardMember =
                result.data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember =
                result.data!!.getBooleanExtra("is_team_board_member", false)
            val inviteItem = result.data!!.getParcelableExtra<ContactItem<*>>("contact")
            // A missing contact extra makes the !! throw.
            val user = inviteItem!!.user as User?

            if (user != null) {
                // A new board and team-board member triggers the info dialog but is still added
                // below. A service account under the member check shows the tip and returns
                // without adding.
                if (adapter.assignees.none { it.user == user } && isBoardMember && isTeamBoardMember) {
                    AndroidUtils.showInfoDialog(requireContext(), user.isServiceAccount)
                } else if (user.isServiceAccount && requiresMemberCheck()) {
                    AndroidUtils.showTipDialog(requireContext())
                    return@registerForActivityResult
                }
            }

            adapter.assignees.add(Assignee(user = user))
            updateViews()
            adapter.notifyItemInserted(adapter.assignees.size - 1)
        }
    }

    /**
     * Holds the row views; the handle and order views are shown only in sequential mode.
     */
    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: View = itemView.findViewById(R.id.assignee_handle)
        val avatar: MXCoverView = itemView.findViewById(R.id.assignee_avatar)
        val nameView: TextView = itemView.findViewById(R.id.assignee_name)
        val infoView: TextView = itemView.findViewById(R.id.assignee_info)
        val orderView: TextView = itemView.findViewById(R.id.assignee_order)
    }

    /**
     * Owns the editable state the fragment commits on Next: the shown list, the removed list and
     * the order mode.
     */
    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {

        /**
         * Replaced in onViewCreated before the adapter is attached.
         */
        var sequential = true

        /**
         * The 15 is only an initial capacity and does not cap growth; the add button enforces the
         * limit.
         */
        val assignees = ArrayList<Assignee>(15)
        val removedAssignees = ArrayList<Assignee>(15)

        /**
         * In sequential mode, the order number shown is the position plus one. Contact members get
         * a placeholder avatar and fixed info text. Disabled users are dimmed to half alpha, with
         * guest and non-guest wording. Other users show their email.
         */
        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            val user: User? = assignees[position].user
            if (sequential) {
                holder.avatarView.visibility = View.VISIBLE
                holder.orderView.visibility = View.VISIBLE
                holder.orderView.text = (position + 1).toString()
            } else {
                holder.avatarView.visibility = View.GONE
                holder.orderView.visibility = View.GONE
            }
            if (user is ContactMember) {
                holder.nameView.text = user.displayName
                holder.nameView.alpha = 1f
                holder.infoView.alpha = 1f
                holder.infoView.text = getString(R.string.contact_member_info)
                CoverViewHelper.loadPlaceholder(holder.avatar)
            } else if (user != null) {
                CoverViewHelper.loadItemCover(holder.avatar, user, false)
                holder.nameView.text = UserNameUtil.getShortName(user)
                if (user.isDisabled) {
                    holder.nameView.alpha = 0.5f
                    holder.infoView.alpha = 0.5f
                    if (user.isGuestAccount) {
                        holder.infoView.setText(R.string.deactivated_guest_user)
                    } else {
                        holder.infoView.setText(R.string.deactivated_user)
                    }
                } else {
                    holder.nameView.alpha = 1f
                    holder.infoView.alpha = 1f
                    holder.infoView.text = FeatureChecks.getEmail(user)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_action_assignee, parent, false)
            return AssigneeViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return assignees.size
        }
    }

    companion object {
        val TAG = "ActionMultipleAssigneesFragment"

        /**
         * The only place viewModel is assigned in this class; the fragment must come from here or
         * have viewModel set before its view is created.
         */
        fun create(vm: ActionViewModel<*>): ActionMultipleAssigneesFragment {
            val f = ActionMultipleAssigneesFragment()
            f.viewModel = vm
            return f
        }

        /**
         * Every option other than ANYONE or MAJORITY maps to 2.
         */
        fun toIndex(value: AssigneeOption): Int {
            return when (value) {
                AssigneeOption.ANYONE -> 0
                AssigneeOption.MAJORITY -> 1
                else -> 2
            }
        }

        /**
         * Any index other than 0 or 1, including out-of-range ones, gives ALL.
         */
        fun fromIndex(index: Int): AssigneeOption {
            return when (index) {
                0 -> AssigneeOption.ANYONE
                1 -> AssigneeOption.MAJORITY
                else -> AssigneeOption.ALL
            }
        }

        /**
         * Any order other than PARALLEL counts as sequential.
         */
        fun isSequential(value: AssigneeOrder): Boolean {
            return value != AssigneeOrder.PARALLEL
        }

        /**
         * The inverse of isSequential for the two values this screen writes.
         */
        fun toOrder(value: Boolean): AssigneeOrder {
            return if (value) AssigneeOrder.SEQUENTIAL else AssigneeOrder.PARALLEL
        }
    }
}
