/*
 * Runs a board's members and invite screen as one RecyclerView. A ConcatAdapter stacks five
 * sections in this order: requesting users, share-link options, workflow roles, assignee members
 * and viewer members. All state lives in the activity-scoped BinderMembersViewModel. onCreateView
 * builds the sections and then observes the view model's data, pushing each update into the
 * matching adapter or showing a snackbar or dialog. Row actions go back to the view model or open
 * other fragments through the navigator, which stays null until the host calls setNavigator. Two
 * activity-result launchers pick a user: one invites that user, the other receives a member's
 * transferred ownership.
 */
package members.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import app.config.R
import app.flow2.ChatSearchRequest
import app.meet.ResultCallback
import app.model.BinderMember
import app.model.Team
import app.model.User
import app.model.WorkflowRole
import com.belrazo.meetsdk.ApiCallback
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import app.contacts.ContactItem
import app.util.BinderActionUtil
import app.util.UserCapUtil
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.KeyboardUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import parcel.ParcelUtils

/**
 * The members & invite page.
 */
class MemberInviteFragment : BaseFragment() {
    /**
     * activityViewModels returns one instance per host activity, so any other fragment in that
     * activity that asks for BinderMembersViewModel the same way gets this same object.
     */
    private val viewModelDelegate by activityViewModels<BinderMembersViewModel>()

    private val viewModel: BinderMembersViewModel
        get() = viewModelDelegate

    /**
     * All section adapters are assigned in onCreateView. The observers and listeners that touch
     * them only run after that point, because reading a lateinit before it is assigned throws.
     */
    private lateinit var rolesSectionAdapter: ShareListAdapter
    private lateinit var requestingUsersSectionAdapter: MemberListAdapter

    private lateinit var shareLinkAdapter: ShareOptionsAdapter

    private lateinit var assigneeMembersAdapter: AssigneeListAdapter
    private lateinit var viewerMembersAdapter: AssigneeListAdapter

    /**
     * Sections appear on screen in the order they are added to this adapter in onCreateView.
     */
    private val adapter = ConcatAdapter()

    /**
     * While this is null, every navigator?.open call in this class is skipped without any effect.
     */
    private var navigator: FragmentLauncher? = null

    // Member whose assignments are handed over to the user picked by the launcher below
    private var reassignFrom: BinderMember? = null
    /**
     * Registered as a property initializer, so it exists before the fragment is created, as the
     * Activity Result API requires. A result that arrives while reassignFrom is null is ignored.
     */
    private val memberPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (reassignFrom == null) return@registerForActivityResult
        // BinderActionUtil turns the picker result and the board id into either a picked user id
        // or an error code.
        BinderActionUtil.handleAssigneeResult(result, viewModel.getBinder().objectId, object : ResultCallback<String?> {
            override fun onSuccess(userId: String?) {
                // A null or empty id ends the flow and leaves reassignFrom set.
                if (userId.isNullOrEmpty()) return
                // The double-bang on reassignFrom depends on the null check at the top of the
                // result handler; ownership moves from that member to the picked id.
                viewModel.transferOwnership(reassignFrom!!.userId, userId, object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        // reassignFrom is cleared only when the transfer succeeds, so the retry
                        // dialogs below can relaunch the picker for the same member.
                        reassignFrom = null
                        Snackbar.make(requireView(), R.string.Ownership_Transferred, Snackbar.LENGTH_SHORT).show()
                    }

                    override fun onError(errorCode: Int, errMsg: String?) {
                        // The dialog's retry action reopens the picker for the same member.
                        // Whether errorCode equals 3000 is passed to the dialog as its boolean
                        // argument.
                        AndroidUtils.showConfirmDialog(requireContext(), errorCode == 3000, { _, _ ->
                            launchAssigneePickerFor(reassignFrom!!)
                        }, null)
                    }
                })
            }

            override fun onError(errorCode: Int, errMsg: String?) {
                // Error 120 shows the user-limit alert and offers no retry; every other code gets
                // the retry dialog.
                if (errorCode == 120) {
                    UserCapUtil.showLimitAlert(requireActivity())
                } else {
                    AndroidUtils.showConfirmDialog(requireContext(), errorCode == 3000, { _, _ ->
                        launchAssigneePickerFor(reassignFrom!!)
                    }, null)
                }
            }
        })
    }

    /** The person picked to invite is invited to the board; the list follows the board's members. */
    private val invitePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val picked = result.data?.getParcelableExtra<Parcelable>("UserObjectVO")
        // Nothing happens if the pick is cancelled or the result lacks the UserObjectVO extra.
        if (result.resultCode != Activity.RESULT_OK || picked == null) return@registerForActivityResult
        // If unwrapping fails or gives null, no invite is sent.
        val user = ParcelUtils.unwrap<UserObjectVO>(picked)?.toUserObject()
            ?: return@registerForActivityResult
        // The picked user is wrapped in a one-item contact list, so the request carries only that
        // user's id.
        viewModel.inviteMembers(createSearchResult(listOf(ContactItem.from(user))), object : ApiCallback<Void> {
            override fun onCompleted(v: Void?) {
                Snackbar.make(requireView(), R.string.Members_Assigned, Snackbar.LENGTH_SHORT).show()
            }

            override fun onError(errorCode: Int, message: String?) {
                // Error 3000 becomes status 313, which shows the default dialog; any other code
                // becomes 300, which shows the generic dialog.
                showErrorDialog(if (errorCode == 3000) 313 else 300)
            }
        })
    }

    /**
     * The member is stored before launching, so the result handler knows whose ownership to
     * transfer. Guests and pending users stay selectable in the picker.
     */
    private fun launchAssigneePickerFor(user: BinderMember) {
        reassignFrom = user
        memberPickerLauncher.launch(
            BinderActionUtil.newReassignIntentForAssignee(
                requireActivity(), viewModel.getBinder().objectId, reassignFrom, excludeGuest = false, excludePendingUsers = false
            )
        )
    }

    /**
     * Builds the sections in display order and attaches them to the list. It then subscribes with
     * viewLifecycleOwner, so the observers stop when the view is destroyed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = inflater.inflate(R.layout.activity_member_invite, container, false)
        val toolbar = binding.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackClicked() }
        val recyclerView = binding.findViewById<RecyclerView>(R.id.rv_members)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        requestingUsersSectionAdapter = MemberListAdapter(requireContext(), viewModel.getBinder(), object : UserActionListener {
            override fun onApprove(u: BinderMember) {
                // Approval is refused once the board is at its cap. For example, 10 members with a
                // max of 10 shows the upgrade dialog and adds no one.
                val count = viewModel.getMembers().size
                val max = UserCapUtil.getBoardUsersMax()
                if (count >= max) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.Upgrade_needed)
                        .setMessage(getString(R.string.User_Limit_Reached_Message, count, max))
                        .setPositiveButton(R.string.Got_it, null)
                        .show()
                    return
                }
                // The user is added directly only when they have a user id and no role is left
                // unassigned. Otherwise RequestingUserInviteFragment opens for that user.
                if (!u.userId.isNullOrEmpty() && viewModel.getUnassignedRoles().value.isNullOrEmpty()) { // approve directly
                    viewModel.addMember(u)
                } else {
                    navigator?.open(RequestingUserInviteFragment.newInstance(u), "Invite_Requesting_User")
                }
            }

            override fun onDecline(u: BinderMember) {
                // Declining removes the requesting user through the same removeMember call used
                // for existing members.
                viewModel.removeMember(u)
            }
        })
        adapter.addAdapter(requestingUsersSectionAdapter)
        // The first lambda shares the board link and the second opens the link-editing screen.
        shareLinkAdapter = ShareOptionsAdapter(
            requireContext(),
            viewModel.getBinder(),
            { onShareLinkClicked() },
            { onEditLinkClicked() }
        )
        adapter.addAdapter(shareLinkAdapter)

        // Remove deletes the role. Change opens the name dialog prefilled with the role's label.
        // Reset opens AssigneeFragment.
        rolesSectionAdapter = ShareListAdapter(requireContext(), true, object : RoleActionListener {
            override fun onRemoveRole(r: WorkflowRole) {
                viewModel.deleteRole(r)
            }

            override fun onChangeRole(r: WorkflowRole) {
                // renameRole is called only when the dialog returns a non-empty trimmed name.
                showRoleNameDialog(r.roleLabel) { viewModel.renameRole(r, it) }
            }

            override fun onReset() {
                navigator?.open(AssigneeFragment.newInstance(), "Assign_Workflow_Roles")
            }
        })
        adapter.addAdapter(rolesSectionAdapter)

        // Assignee members section
        assigneeMembersAdapter = AssigneeListAdapter(requireContext(), viewModel.getBinder(), true, memberActionListener)
        adapter.addAdapter(assigneeMembersAdapter)
        // Viewer members section
        viewerMembersAdapter = AssigneeListAdapter(requireContext(), viewModel.getBinder(), false, memberActionListener)
        adapter.addAdapter(viewerMembersAdapter)

        // The list is attached only after all five sections are added, so the first layout already
        // contains all of them.
        recyclerView.adapter = adapter
        // observe UI state
        val progress = binding.findViewById<View>(R.id.cpi_progress)
        viewModel.getHasNoMembers().observe(viewLifecycleOwner) { this.onFinished(it) }
        viewModel.getUsers().observe(viewLifecycleOwner) { this.onUsersLoaded(it) }
        viewModel.getShareLinkType().observe(viewLifecycleOwner) {
            // A link type of 0 is passed as the second flag. The section is redrawn only when
            // updateState returns true.
            if (shareLinkAdapter.updateState(
                    viewModel.canEditGroup(), it == 0, viewModel.canCurrentUserAct()
                )
            ) {
                shareLinkAdapter.notifyDataSetChanged()
            }
        }
        // The rename status goes to onRemoveStatus and the delete status to onAddStatus. Both
        // toggle the progress view and show their snackbar only on 200.
        viewModel.getRenameStatus().observe(viewLifecycleOwner) { onRemoveStatus(progress, binding, it) }
        viewModel.getDeleteStatus().observe(viewLifecycleOwner) { onAddStatus(progress, binding, it) }
        viewModel.getAssignStatus().observe(viewLifecycleOwner) { onRoleStatus(binding, it) }
        viewModel.getUnassignedRoles().observe(viewLifecycleOwner) { onRolesLoaded(it) }
        // A group-setting change redraws both member sections using the data they already hold.
        viewModel.getGroupSettingChanged().observe(viewLifecycleOwner) {
            assigneeMembersAdapter.notifyDataSetChanged()
            viewerMembersAdapter.notifyDataSetChanged()
        }
        viewModel.getPresenceSummary().observe(viewLifecycleOwner) { onMembersLoaded(it) }
        // The invite status shows the Members_Assigned snackbar on 200. The add-member status is
        // handled by onInviteStatus, which also covers 310.
        viewModel.getInviteStatus().observe(viewLifecycleOwner) { onAssignStatus(binding, it) }
        viewModel.getAddMemberStatus().observe(viewLifecycleOwner) { onInviteStatus(binding, this, it) }
        // This is a second observer on the same data as the finishing observer above; it redraws
        // the whole list and the share section.
        viewModel.getHasNoMembers().observe(viewLifecycleOwner) {
            adapter.notifyDataSetChanged()
            shareLinkAdapter.notifyDataSetChanged()
        }
        return binding
    }

    private fun onBackClicked() {
        requireActivity().finish()
    }

    /**
     * Finishes the host activity on every emission, whatever the value.
     */
    private fun onFinished(it: Boolean?) {
        requireActivity().finish()
    }

    /**
     * Only status 100 shows the indicator; for example, 200 or 300 hides it.
     */
    private fun setProgressVisible(progress: View, status: Int) {
        progress.visibility = if (status == 100) View.VISIBLE else View.GONE
    }

    private fun onShareLinkClicked() {
        shareWorkspaceLink()
    }

    private fun openEditWorkspaceLink() {
        navigator?.open(OptionsFragment(), "Edit_Workspace_Link")
    }

    private fun onEditLinkClicked() {
        openEditWorkspaceLink()
    }

    private fun shareWorkspaceLink() {
        // Builds the board link asynchronously. On success, the link is used as both the subject
        // and the body of a plain-text send intent.
        viewModel.buildBinderLink(object : ResultCallback<String> {
            override fun onSuccess(s: String) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_SUBJECT, s)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, s)
                // The chooser starts only if some activity resolves ACTION_SEND; otherwise the
                // link is silently not shared.
                if (intent.resolveActivity(requireActivity().packageManager) != null) {
                    val chooser = Intent.createChooser(intent, getString(R.string.Share_via))
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(chooser)
                }
            }

            override fun onError(i: Int, s: String?) {
                // Error 3000 shows the default dialog; any other code shows the info dialog with
                // no click listener.
                if (i == 3000) {
                    AndroidUtils.showDefaultDialog(requireContext(), null)
                } else {
                    AndroidUtils.showInfoDialogWithOk(requireContext(), null as DialogInterface.OnClickListener?)
                }
            }
        })
    }

    private fun showErrorDialog(status: Int) {
        // Status 313 shows the default dialog. Every other status outside the listed ones shows
        // the generic dialog.
        when (status) {
            // not an error
            0, 100, 200 -> return
            313 -> {
                AndroidUtils.showDefaultDialog(requireContext(), null)
            }
            else -> {
                AndroidUtils.showDialog(requireContext(), null)
            }

        }
    }

    /**
     * Status 100 keeps the progress view visible and is passed to showErrorDialog, which ignores
     * it. Only 200 shows the snackbar.
     */
    private fun onRemoveStatus(progress: View, root: View, it: Int) {
        setProgressVisible(progress, it)
        if (it == 200) {
            Snackbar.make(root, R.string.Workflow_Roles_changed, Snackbar.LENGTH_SHORT).show()
        } else {
            showErrorDialog(it)
        }
    }

    /**
     * Same flow as onRemoveStatus, but with the roles-removed message.
     */
    private fun onAddStatus(progress: View, root: View, it: Int) {
        setProgressVisible(progress, it)
        if (it == 200) {
            Snackbar.make(root, R.string.Workflow_Roles_removed, Snackbar.LENGTH_SHORT).show()
        } else {
            showErrorDialog(it)
        }
    }

    private fun showRoleNameDialog(name: String?, listener: (String) -> Unit) {
        // A null or empty name puts the dialog in add mode, with add titles and an empty field.
        // Otherwise the field is prefilled with the name, fully selected.
        val isNew = name.isNullOrEmpty()
        val editLayout = layoutInflater.inflate(
            R.layout.edit_role_name, null
        )
        val roleNameView = editLayout.findViewById<EditText>(R.id.role_name)
        if (!isNew) {
            roleNameView.setText(name)
            roleNameView.selectAll()
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (isNew) R.string.Add_Workflow_Role else R.string.Edit_Workflow_Role)
            .setView(editLayout)
            .setPositiveButton(
                if (isNew) R.string.Add_Workflow_Role else R.string.Edit_Workflow_Role
            ) { _, _ ->
                val sb = roleNameView.text.toString().trim()
                // Whitespace-only input never reaches the listener; for example, "   " trims to
                // empty.
                if (!TextUtils.isEmpty(sb)) {
                    listener(sb)
                }
            }
            .setNegativeButton(R.string.Cancel, null)
            .setOnDismissListener { KeyboardUtils.hideSoftKeyboard(requireActivity(), roleNameView) }
            .show()
        // The watcher is attached after show() because AlertDialog.getButton returns null until
        // the dialog is shown. Until the first edit the button stays enabled, and the empty check
        // in the click handler covers that case.
        roleNameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !s.isNullOrBlank()
            }
        })
    }

    private fun onRolesLoaded(items: List<RoleItemData>) {
        // Replaces the role items together with the view model's current show-action and enabled
        // flags, then redraws the whole section.
        rolesSectionAdapter.setItems(items, viewModel.getShowAction(), viewModel.getEnabled())
        rolesSectionAdapter.notifyDataSetChanged()
    }

    private fun onUsersLoaded(users: List<BinderMember>) {
        // Hands the full list of requesting users to their section and redraws it.
        requestingUsersSectionAdapter.setUsers(users)
        requestingUsersSectionAdapter.notifyDataSetChanged()
    }

    private fun onRoleStatus(root: View, it: Int?) {
        // Only 200 shows a snackbar; null and every other value are ignored.
        if (it == 200) {
            Snackbar.make(root, R.string.Roles_Assigned, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Initialized during construction, before onCreateView hands it to both member sections.
     */
    private val memberActionListener = object : MemberActionListener {
        // The member list header's invite action: pick someone to invite.
        override fun onItemClick(view: View) {
            // Opens SelectUserActivity with fixed invite and contact type extras. Its result is
            // handled by invitePickerLauncher.
            val intent = Intent(requireContext(), SelectUserActivity::class.java)
            intent.putExtra("title", getString(R.string.Select_a_participant))
            intent.putExtra("invite_type", 25)
            intent.putExtra("contact_type", 3)
            invitePickerLauncher.launch(intent)
        }

        // As in the conversation settings: a row opens the member's profile, "owner" hands the
        // board over, "reassign" moves the member's actions, and the destructive item removes.
        override fun onMemberAdded(member: BinderMember) {
            viewModel.setOwner(member)
        }

        override fun onMemberRemoved(member: BinderMember) {
            // Team rows open nothing. A user row opens the profile screen with the board and two
            // true flags.
            if (!member.isTeam()) {
                startActivity(ProfileDetailsActivity.createIntentWithBinder(requireActivity(), member, viewModel.getBinder(), true, true))
            }
        }

        override fun onMemberUpdated(member: BinderMember) {
            launchAssigneePickerFor(member)
        }

        override fun onMemberStatusChanged(member: BinderMember) {
            viewModel.removeMember(member)
        }

        override fun onMemberRoleChanged(member: BinderMember) {
            // Opens the same AssigneeFragment as the roles section's reset action.
            navigator?.open(AssigneeFragment.newInstance(), "Assign_Workflow_Roles")
        }
    }

    private fun onMembersLoaded(data: MembersData) {
        // Each section gets its own list and display count. Assignees always get false as the
        // third argument, while viewers get the view model's enabled flag.
        assigneeMembersAdapter.setMembers(data.assigneeUsers, data.assigneeDisplayCount, false)
        assigneeMembersAdapter.notifyDataSetChanged()
        viewerMembersAdapter.setMembers(data.viewerUsers, data.viewerDisplayCount, viewModel.getEnabled())
        viewerMembersAdapter.notifyDataSetChanged()
    }

    private fun onAssignStatus(root: View, it: Int?) {
        if (it == 200) {
            Snackbar.make(root, R.string.Members_Assigned, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun onInviteStatus(root: View, o: MemberInviteFragment, it: Int?) {
        // 310 shows the user-limit dialog, using o (this fragment) for the context. Values other
        // than 200 and 310 do nothing.
        if (it == 200) {
            Snackbar.make(root, R.string.Requests_Approved, Snackbar.LENGTH_SHORT).show()
        } else if (it == 310) {
            MaterialAlertDialogBuilder(o.requireContext())
                .setTitle(R.string.Upgrade_needed)
                .setMessage(R.string.Unable_to_add_more_users_due_to_user_limit_reached)
                .setPositiveButton(R.string.Got_it, null)
                .show()
        }
    }

    fun getNavigator(): FragmentLauncher? = navigator

    /**
     * Role assignment, link editing and the requesting-user invite screen open only after the host
     * calls this with a non-null launcher.
     */
    fun setNavigator(navigator: FragmentLauncher?) { this.navigator = navigator }

    companion object {
        fun newInstance(binderId: String): MemberInviteFragment {
            val fragment = MemberInviteFragment()
            // Stores the board id in the fragment's arguments under the key binder_id.
            fragment.arguments = bundleOf("binder_id" to binderId)
            return fragment
        }

        /**
         * Convert [ContactItem]s to [ChatSearchRequest]
         */
        fun createSearchResult(contactInfos: List<ContactItem<*>>): ChatSearchRequest {
            val userIds = ArrayList<String>()
            val teamIds = ArrayList<String>()
            val emails = ArrayList<String>()
            for (contactInfo in contactInfos) {
                val contact = contactInfo.data // user or team
                if (contact is User) {
                    userIds.add(contact.userId)
                } else if (contact is Team) {
                    teamIds.add(contact.teamId)
                } else {
                    // A contact whose data is neither a User nor a Team adds only its email, and
                    // nothing at all if the email is null.
                    val email = contactInfo.email
                    if (email != null) {
                        emails.add(email)
                    }
                }
            }
            // All three lists are set on the request even when they are empty.
            val request = ChatSearchRequest()
            request.setUserIds(userIds)
            request.setTeamIds(teamIds)
            request.setEmails(emails)
            return request
        }
    }
}
