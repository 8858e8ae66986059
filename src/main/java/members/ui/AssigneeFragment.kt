/*
 * Lets the user pick one person for each workflow role the view model reports as unassigned, then
 * submit those picks. RoleAdapter holds the roles as an ordered map from role to chosen user, with
 * null until a pick is made. Tapping a row checks the board user cap, stores the role in
 * selectingRole and opens a user picker. The picker's result is written back into that map. The
 * submit button is enabled while any role has a user, and submitting sends role-name to user-id
 * pairs to the view model, whose assign status then drives the progress indicator, the dialogs or
 * closing the screen.
 */
package members.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.config.R
import contract.ContactPickContract
import app.model.User
import app.model.WorkflowRole
import base.BaseFragment
import parcel.ParcelUtils
import app.util.UserCapUtil
import app.util.UserNameUtil
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager

class AssigneeFragment : BaseFragment() {
    private val viewModel: BinderMembersViewModel by activityViewModels()

    private lateinit var assignmentsAdapter: RoleAdapter
    private lateinit var actionButton: Button
    private lateinit var actionProgress: View
    /**
     * Role whose picker is open; it is the only link between the tap and the result callback, and
     * is cleared once a returned user has been handled.
     */
    private var selectingRole: WorkflowRole? = null
    private val roleClickListener = object : RoleClickListener {
        override fun onRoleClick(role: WorkflowRole) {
            // Re-picking a role that already has a user skips the cap check entirely.
            val assignedUser = assignmentsAdapter.assignments[role]
            if (assignedUser == null) {
                // Counts current members and users already picked on this screen together, each
                // person once.
                val currentIndex = countUniqueUsers()
                val maxUsers = UserCapUtil.getBoardUsersMax()
                // Adding a new user would exceed the board's user limit
                if (maxUsers in 1..currentIndex) {
                    UserCapUtil.showBoardUsersLimitAlert(requireContext(), currentIndex, maxUsers, 0)
                    return
                }
            }
            val intent = Intent(context, SelectUserActivity::class.java)
            intent.putExtra(
                "title",
                getString(R.string.Select_a_participant),
            )
            intent.putExtra("invite_type", 25)
            intent.putExtra("contact_type", 3)
            intent.putExtra("arg_contains_myself", true)
            intent.putExtra("is_show_invite_user_in_contacts_list", true)
            selectingRole = role
            selectUserLauncher.launch(intent)
        }
    }

    /**
     * Registered as a field initializer, since the Activity Result API requires registration
     * before the fragment is started.
     */
    private val selectUserLauncher = registerForActivityResult(ContactPickContract()) {
        if (it.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }
        val data = it.data
        val parcelable: Parcelable? = if (data != null) {
            // The typed getParcelableExtra exists from API 33; older versions use the untyped
            // form.
            if (Build.VERSION.SDK_INT >= 33) {
                data.getParcelableExtra("UserObjectVO", Parcelable::class.java)
            } else {
                data.getParcelableExtra<Parcelable>("UserObjectVO")
            }
        } else {
            null
        }
        val user: UserObjectVO? = ParcelUtils.unwrap(parcelable)
        // A missing intent, user or pending role ends the callback silently and leaves
        // selectingRole untouched.
        val selectedUser = user?.toUserObject() ?: return@registerForActivityResult
        val role = selectingRole ?: return@registerForActivityResult
        // assignUser returns false if the role left the adapter while the picker was open; then no
        // dialog is shown and the button state is not recomputed.
        if (assignmentsAdapter.assignUser(role, selectedUser)) {
            val existingMember = viewModel.getMembers().find {
                it.userId == selectedUser.userId
            }
            // Choosing someone who is already an assigned member shows an info dialog, but the new
            // assignment still stands.
            if (existingMember != null && existingMember.isAssigned) {
                AndroidUtils.showInfoDialog(requireContext(), selectedUser.isServiceAccount)
            }
            updateActionButton()
        }
        selectingRole = null
    }

    companion object Factory {
        fun newInstance(): AssigneeFragment {
            return AssigneeFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_marketplace_assignee_page, container, false)
        assignmentsAdapter = RoleAdapter(roleClickListener)

        val toolbar = root.findViewById<MaterialToolbar>(
            R.id.marketplace_assignee_toolbar,
        )
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        // The submit button and its progress bar live in the action view of the toolbar menu item,
        // and the !! throws if that item has none.
        val action = toolbar.menu.findItem(R.id.action_submit).actionView!!
        val submitButton = action.findViewById<Button>(R.id.btn_submit)
        submitButton.setText(R.string.Submit)
        submitButton.setOnClickListener { submitAssignments(it) }
        // Stays disabled until updateActionButton finds at least one assigned role.
        submitButton.isEnabled = false
        actionButton = submitButton
        actionProgress = action.findViewById(R.id.progressBar_action)

        val recyclerView = root.findViewById<RecyclerView>(R.id.rv_assignee_users)
        recyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        recyclerView.adapter = assignmentsAdapter

        // Each new role list replaces the adapter's rows and recomputes the button state.
        viewModel.getUnassignedRoles().observe(viewLifecycleOwner) { roles ->
            onMembersChanged(roles)
        }
        viewModel.getAssignStatus().observe(viewLifecycleOwner) { handleResultCode(it) }
        return root
    }

    private fun onNavigationClick(v: View) {
        requireActivity().onBackPressed()
    }

    private fun onMembersChanged(members: List<RoleItemData>) {
        // Only the role is taken from each item; setRoles keeps picks for roles that are still
        // listed.
        assignmentsAdapter.setRoles(members.map { it.role })
        updateActionButton()
    }

    private fun updateActionButton() {
        actionButton.isEnabled = assignmentsAdapter.assignments.values.any {
            it != null
        }
    }

    private fun submitAssignments(v: View) {
        val assignments = mutableMapOf<String, String>()
        // Keys are role names, so two roles sharing a roleName collapse to the later one in row
        // order.
        for ((key, value) in assignmentsAdapter.assignments) {
            if (value == null) {
                continue
            }
            assignments[key.roleName] = value.userId
        }
        if (assignments.isNotEmpty()) {
            viewModel.assignRoleUsers(assignments)
        }
    }

    private fun handleResultCode(resultCode: Int?) {
        // Resetting first means every status except 100 ends with the button shown and the
        // progress hidden.
        actionProgress.visibility = View.GONE
        actionButton.visibility = View.VISIBLE
        when (resultCode) {
            0 -> return
            // Request still running: show the progress instead of the button
            100 -> {
                actionProgress.visibility = View.VISIBLE
                actionButton.visibility = View.GONE
            }
            // 200 closes the screen, 312 shows the user limit alert and 313 the default dialog,
            // while any other code, including null, shows the notice dialog.
            200 -> requireActivity().onBackPressed()
            312 -> UserCapUtil.showLimitAlert(requireContext())
            313 -> AndroidUtils.showDefaultDialog(requireContext(), null)
            else -> AndroidUtils.showNoticeDialog(requireContext())
        }
    }

    /**
     * Set union of member ids and picked ids; members {a, b} with picks {b, c} give 3.
     */
    private fun countUniqueUsers(): Int {
        val members = viewModel.getMembers()
        val uniqueUsers = members.map { it.userId }.toMutableSet()
        uniqueUsers.addAll(assignmentsAdapter.assignments.values.mapNotNull {
            it?.userId
        })
        return uniqueUsers.size
    }

    private interface RoleClickListener {
        fun onRoleClick(role: WorkflowRole)
    }

    private class RoleAdapter(
        private val listener: RoleClickListener
    ) : RecyclerView.Adapter<RoleViewHolder>() {
        /**
         * Insertion order is row order, so a key's index in this map is its adapter position.
         */
        val assignments = LinkedHashMap<WorkflowRole, User?>()

        fun assignUser(role: WorkflowRole, user: User): Boolean {
            val index = assignments.keys.indexOf(role)
            if (index < 0) {
                return false
            }
            assignments[role] = user
            notifyItemChanged(index)
            return true
        }

        // Keeps the users already assigned to roles that are still present
        fun setRoles(roles: List<WorkflowRole>) {
            // Roles missing from the new list lose their pick, and new roles start as null.
            val newAssignments = roles.associateWith { assignments[it] }
            assignments.clear()
            assignments.putAll(newAssignments)
            // Redraws every row because positions may all have shifted.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return assignments.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            return RoleViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            // Copies the whole map into a list on every bind to reach the entry at this position.
            val roleEntry = assignments.toList()[position]
            val role = roleEntry.first
            val assignedUser = roleEntry.second
            holder.roleName.text = role.label
            if (assignedUser == null) {
                holder.externalBadge.visibility = View.GONE
                holder.userName.setText(R.string.Assign_users)
                TextViewCompat.setTextAppearance(holder.userName, R.style.TextAppearance_Assignee_Empty)
            } else {
                holder.externalBadge.visibility = if (assignedUser.isServiceAccount) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                holder.userName.text = UserNameUtil.getShortName(assignedUser)
                TextViewCompat.setTextAppearance(holder.userName, R.style.TextAppearance_Assignee_Name)
            }
            // Hides the divider on the last row only.
            holder.divider.visibility = if (position == itemCount - 1) {
                View.GONE
            } else {
                View.VISIBLE
            }
            // Rebound on each bind so a recycled row reports the role it currently shows.
            holder.selectContainer.setOnClickListener { listener.onRoleClick(role) }
        }
    }

    private class RoleViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_marketplace_assignee_role,
                parent,
                false,
            ),
        ) {
        val roleName: TextView = itemView.findViewById(R.id.tv_role_name)
        val selectContainer: View = itemView.findViewById(R.id.cl_select)
        val externalBadge: View = itemView.findViewById(R.id.iv_external_badge)
        val userName: TextView = itemView.findViewById(R.id.tv_user_name)
        val divider: View = itemView.findViewById(R.id.divider)
    }
}
