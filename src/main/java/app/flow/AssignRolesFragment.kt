/*
 * Lets the user choose a user for each role of a flow being created and a list of viewers, then
 * moves on to the next creation step. The role keys come from workflowFields on the
 * activity-scoped CreateFlowViewModel and are shown by RolesAdapter. Tapping a role row opens a
 * user picker, and its result is stored in viewModel.members, after which only that row is
 * redrawn. Viewers come back from an invite screen into ViewersAdapter and are copied into
 * viewModel.selectedItems. The Next action checks the view model and may show a dialog that fills
 * in roles or viewers and then re-runs the same checks before replacing this fragment.
 */
package app.flow

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.FeatureFlags
import app.config.R
import app.meet.SessionManager
import app.model.User
import app.model.UserTeam
import app.contacts.ContactItem
import app.topic.details.AddDetailsFragment
import app.util.UserNameUtil
import base.BaseFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import contacts.ContactsAdapter
import contract.ContactPickContract
import dialog.AlertDialogBuilder
import parcel.ParcelUtils

/**
 * Screen to assign roles to flow
 */
class AssignRolesFragment : BaseFragment() {

    /**
     * These lateinit views and adapters are set only in onViewCreated, so the launcher callbacks,
     * observer and menu actions that use them assume the view already exists.
     */
    private lateinit var rolesRecycler: RecyclerView
    private lateinit var viewersRecycler: RecyclerView
    private lateinit var viewersAdapter: ViewersAdapter
    private lateinit var noViewersContainer: View
    private lateinit var addViewersLayout: ConstraintLayout
    private lateinit var rolesAdapter: RolesAdapter
    /**
     * The model comes from the activity's ViewModelProvider, so any fragment of the same activity
     * that asks for CreateFlowViewModel gets this same instance, and its roles, members and
     * viewers outlive this fragment's view.
     */
    private lateinit var viewModel: CreateFlowViewModel

    /**
     * This is null until onCreateOptionsMenu runs, which is why updateNextMenu reaches it through
     * safe calls.
     */
    private var nextMenuItem: MenuItem? = null

    companion object {
        fun newInstance(): AssignRolesFragment = AssignRolesFragment()
    }

    /**
     * Only onChanged is overridden, so the empty-state toggle follows whole-list notifications and
     * ignores item-range notifications.
     */
    private val viewersObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            refreshViewersVisibility()
        }
    }

    /**
     * This launcher is for the single-user picker opened by selectUser, and the role being filled
     * is read back from the result's "role_name" extra. It is registered as a property initializer
     * so registration happens before the fragment is created, as the Activity Result API requires.
     */
    private val selectUserLauncher =
        registerForActivityResult(ContactPickContract()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val parcelable: Parcelable? = if (data == null) {
                    null
                } else if (Build.VERSION.SDK_INT >= 33) {
                    data.getParcelableExtra("UserObjectVO", Parcelable::class.java)
                } else {
                    data.getParcelableExtra<Parcelable>("UserObjectVO")
                }
                // A null result from unwrapping ends the callback with no change.
                val userObjectVO: UserObjectVO? = ParcelUtils.unwrap(parcelable)
                if (userObjectVO != null) {
                    val userObject = userObjectVO.toUserObject()
                    // A missing role name reaches handleSelectUser as null, which then returns
                    // without assigning anyone.
                    val roleName = data?.getStringExtra("role_name")
                    handleSelectUser(roleName, userObject)
                }
            }
        }

    /**
     * This launcher is for the multi-contact invite screen opened by performAddViewers, and its
     * "contacts" list replaces the whole viewer list.
     */
    private val inviteViewersLauncher =
        registerForActivityResult(ContactPickContract()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                handleSelectViewers(
                    if (data == null) {
                        null
                    } else if (Build.VERSION.SDK_INT >= 33) {
                        data.getParcelableArrayListExtra("contacts", ContactItem::class.java)
                    } else {
                        data.getParcelableArrayListExtra<ContactItem<*>>("contacts")
                    }
                )
            }
        }

    /**
     * The order matters. The view model is fetched before the adapters read workflowFields and
     * selectedItems. setItems runs before the observer is registered, so the final
     * refreshViewersVisibility call sets the first empty-or-list state itself.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        val create = view.findViewById<Button>(R.id.create)
        create.setOnClickListener {
            performAddViewers()
        }
        rolesRecycler = view.findViewById(R.id.rv_roles)
        rolesAdapter = RolesAdapter()
        rolesRecycler.layoutManager = LinearLayoutManager(rolesRecycler.context)
        rolesRecycler.adapter = rolesAdapter
        // Rows follow the iteration order of workflowFields' keys.
        rolesAdapter.differ.submitList(viewModel.workflowFields.keys.toList())

        addViewersLayout = view.findViewById(R.id.add_viewers_layout)
        viewersRecycler = view.findViewById(R.id.rv_viewers)
        viewersRecycler.layoutManager = FixedLinearLayoutManager(requireContext())
        viewersAdapter = ViewersAdapter(requireContext(), mutableListOf())
        // Viewers saved by proceedToNext or handleSelectViewers are restored, for example when the
        // user comes back to this screen through the back stack.
        if (!viewModel.selectedItems.isNullOrEmpty()){
            viewersAdapter.setItems(viewModel.selectedItems)
        }
        viewersAdapter.registerAdapterDataObserver(viewersObserver)
        viewersRecycler.adapter = viewersAdapter
        noViewersContainer = view.findViewById(R.id.container_no_viewers)
        refreshViewersVisibility()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_assign_roles, container, false)
    }

    /**
     * This is a contact list for viewers with the invite row turned off, and every row is built as
     * a ContactViewHolder.
     */
    inner class ViewersAdapter(context: Context, data: MutableList<ContactItem<*>>) : ContactsAdapter(context, data) {

        init {
            isShowInvite = false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.row_contact_item, parent, false)
            return ContactViewHolder(view, true, R.string.anyone)
        }

        /**
         * A null item list counts as zero rows, which shows the no-viewers placeholder.
         */
        override fun getItemCount(): Int {
            return items?.size ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            val item = items[i]
            if (holder is ContactViewHolder) {
                // The third argument is true for every row except the last, the same divider rule
                // RolesAdapter uses.
                holder.bind(item, i, i != itemCount - 1)
            }
        }
    }

    /**
     * The items are only role key strings, and the assignee and label are read from the view model
     * at bind time. A change to members therefore leaves the list unchanged, so the changed row
     * has to be notified explicitly, as handleSelectUser does.
     */
    inner class RolesAdapter : RecyclerView.Adapter<RoleViewHolder>() {

        private val diffCallback = RoleDiffCallback()

        val differ = AsyncListDiffer(this, diffCallback)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.row_assign_role, parent, false)
            return RoleViewHolder(view)
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            val role = differ.currentList[position]
            holder.bind(role, position != itemCount - 1)
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        /**
         * Both checks compare the key strings only, so a diff alone never detects a new assignee
         * for a role.
         */
        inner class RoleDiffCallback : DiffUtil.ItemCallback<String>() {

            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return TextUtils.equals(oldItem, newItem)
            }
        }
    }

    inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val roleNameView = itemView.findViewById<AppCompatTextView>(R.id.tv_role_name)
        private val selectLayout = itemView.findViewById<View>(R.id.layout_select)
        private val userNameView = itemView.findViewById<TextView>(R.id.tv_user_name)
        private val externalBadge = itemView.findViewById<View>(R.id.iv_external_badge)
        private val divider = itemView.findViewById<View>(R.id.divider)

        init {
            // The listener is set once per holder and reads the role key from the tag that bind
            // sets, so a recycled holder opens the picker for the role it currently shows.
            selectLayout.setOnClickListener { v: View -> selectUser(v.tag as String) }
        }

        /**
         * For example, a key with no entry in members shows the select_user text in the hint style
         * with the badge hidden. Once a user is stored, the row shows that user's short name in
         * the header style, and the badge appears only when the user is a service account.
         */
        fun bind(name: String, withDividerLine: Boolean) {
            selectLayout.tag = name
            val user = viewModel.members[name]
            userNameView.text = if (user != null) {
                UserNameUtil.getShortName(user)
            } else getString(R.string.select_user)
            TextViewCompat.setTextAppearance(userNameView, if (user != null) R.style.TextAppearance_AppTheme_Header_Medium else R.style.TextAppearance_AppTheme_Hint_Medium)
            externalBadge.visibility = if (user != null && user.isServiceAccount) View.VISIBLE else View.GONE
            // A key with no label in workflowFields shows empty text.
            roleNameView.text = viewModel.workflowFields[name] ?: ""
            divider.visibility = if (withDividerLine) View.VISIBLE else View.GONE
        }
    }

    /**
     * The invite intent gets the current viewers and also every role assignee. Assignees are
     * listed under "extra_invited_roles_viewers" and again in "initial_members". Viewer contacts
     * whose item is neither a User nor a UserTeam are not added to initial_members.
     */
    private fun performAddViewers(){
        Log.d("AssignRolesFragment", "performAddViewers: ")
        val contacts = viewersAdapter.invitedContacts
        val intent = InviteActivity.newIntentWithType(context, contacts, 26)
        val invitedRoleUsers = viewModel.members.entries.map {
            UserObjectVO.from(it.value)
        }
        if (invitedRoleUsers.isNotEmpty()) {
            intent.putExtra("extra_invited_roles_viewers", ParcelUtils.wrap(invitedRoleUsers))
        }
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra("is_show_invite_user_in_contacts_list", true)
        val initialMembers: ArrayList<Parcelable> = ArrayList()
        contacts.forEach {
            val item = it.item
            if (item is User) {
                initialMembers.add(ParcelUtils.wrap(UserObjectVO.from(item)))
            } else if (item is UserTeam) {
                initialMembers.add(ParcelUtils.wrap(UserTeamVO.from(item)))
            }
        }
        viewModel.members.entries.forEach {
            initialMembers.add(ParcelUtils.wrap(UserObjectVO.from(it.value)))
        }
        // The extra is added only when there is at least one initial member.
        if (initialMembers.isNotEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", initialMembers)
        }
        inviteViewersLauncher.launch(intent)
    }

    /**
     * The menu is cleared and a single item, id 1000 in group 0, is added with a MenuButton as its
     * action view. The button gets its own click listener because a custom action view's clicks do
     * not reach onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        var item = menu.add(0, 1000, 0, R.string.Next)
        this.nextMenuItem = item
        item?.let {
            val context: Context = requireContext()
            val button = MenuButton(context)
            button.text = getString(R.string.Next)
            button.setOnClickListener { proceedToNext() }
            it.actionView = button
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateNextMenu(true)
    }

    /**
     * The observer is removed before super so later data changes on this adapter cannot touch the
     * views of a destroyed layout.
     */
    override fun onDestroyView() {
        viewersAdapter.unregisterAdapterDataObserver(viewersObserver)
        super.onDestroyView()
    }

    /**
     * Item 1000 of group 0 triggers proceedToNext, but the method still returns the super result
     * rather than true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.groupId) {
            0 -> {
                when (item.itemId) {
                    1000 -> {
                        proceedToNext()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The checks run in order: the member-count check first, then the rule that requires viewers
     * when the current user is not a member. The positive buttons of the dialogs change state and
     * call this method again, so every check runs anew before navigation.
     */
    private fun proceedToNext() {
        if (viewModel.hasMemberCountMismatch()) {
            if (FeatureFlags.isNewFlowEnabled()){
                showCurrentUserAsAssigneeDialog()
            } else {
                showNoAssignedRolesAlert()
            }
            return
        } else if (!(viewModel.isCurrentUserMember()) && !viewersAdapter.hasViewers()) {
            showAutoAddedAsViewerAlert()
            return
        }
        // Viewers are saved before leaving so onViewCreated can restore them when the user
        // returns.
        viewModel.selectedItems = viewersAdapter.invitedContacts

        //next step
        val nextFragment : Fragment
        if (FeatureFlags.isNewFlowEnabled()){
            nextFragment = AddDetailsFragment.newInstance()
        } else {
            nextFragment = AddBasicInfoFragment.newInstance()
        }
        // The next fragment replaces this one in fragment_container and is added to the back
        // stack. The tag "add_basic_info" is used for both kinds of next fragment.
        parentFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                nextFragment,
                "add_basic_info"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the picker for one role and passes the role name in "role_name". Current viewers whose
     * item is a User go in "extra_invited_roles_viewers", and team viewers are left out.
     */
    private fun selectUser(name: String?) {
        Log.d("AssignRolesFragment", "selectUser: name=$name")
        val context = requireContext()
        val intent = SelectUserActivity.createIntent(context, 25, 3)
        intent.putExtra("role_name", name)
        intent.putExtra("arg_contains_myself", true)
        intent.putExtra("is_show_invite_user_in_contacts_list", true)
        val invitedRoleUsers = viewersAdapter.invitedContacts.map { it.item as? User }.filterNotNull().map {
            UserObjectVO.from(it)
        }
        if (invitedRoleUsers.isNotEmpty()) {
            intent.putExtra("extra_invited_roles_viewers", ParcelUtils.wrap(invitedRoleUsers))
        }
        selectUserLauncher.launch(intent)
    }

    private fun showAutoAddedAsViewerAlert(){
        Log.d("AssignRolesFragment", "showAutoAddedAsViewerAlert: ")
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.automatically_assigned_as_viewer)
            .setMessage(R.string.auto_assigned_as_viewer_message_create_form)
            .setCancelable(false)
            .setPositiveButton(R.string.OK) { _: DialogInterface?, _: Int ->
                viewersAdapter.setItems(listOf(ContactItem(SessionManager.getInstance().currentUser)))
                // Posting runs proceedToNext after the dialog's click handling ends. Click
                // callbacks run on the UI thread, so myLooper is the main looper here.
                Handler(Looper.myLooper()!!).post { proceedToNext() }
            }
            .setNegativeButton(R.string.Back, null)
            .show()
    }

    /**
     * OK assigns the current user to every role key that has no entry in members and then
     * proceeds. Each assignment goes through handleSelectUser, so its warning rule still applies.
     */
    private fun showCurrentUserAsAssigneeDialog(){
        Log.d("AssignRolesFragment", "showCurrentUserAsAssigneeDialog: ")
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.assign_to_selected_role)
            .setMessage(R.string.assign_to_selected_roles_message)
            .setNegativeButton(R.string.Back, null)
            .setPositiveButton(R.string.OK) { _, _ ->
                val unselectedRoles = viewModel.workflowFields.keys.filter { role ->
                    !viewModel.members.keys.contains(role)
                }
                unselectedRoles.forEach { role ->
                    handleSelectUser(role, SessionManager.getInstance().currentUser)
                }
                // Because proceedToNext repeats its checks, this dialog can appear again if the
                // member-count check still fails.
                proceedToNext()
            }.show()
    }

    /**
     * This alert has only a dismiss button and changes no state.
     */
    private fun showNoAssignedRolesAlert() {
        Log.d("AssignRolesFragment", "showNoAssignedRolesAlert: ")
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.zero_assigned_roles)
            .setMessage(R.string.zero_assigned_roles_message)
            .setNegativeButton(R.string.ok, null)
            .show()
    }

    /**
     * Only the action view's enabled state changes, and the only call passes true from
     * onCreateOptionsMenu.
     */
    private fun updateNextMenu(enabled: Boolean) {
        Log.d("AssignRolesFragment", "updateNextMenu: enabled=$enabled")
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Both visibilities come from the same item count, so exactly one of the list and the
     * placeholder is visible.
     */
    private fun refreshViewersVisibility(){
        viewersRecycler.visibility = if (viewersAdapter.itemCount == 0) View.GONE else View.VISIBLE
        noViewersContainer.visibility = if (viewersAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * A null role name is ignored. If hasRoleMember(roleName) is true and the chosen user's email
     * is empty, a warning is shown and nothing is stored. Otherwise the user replaces any earlier
     * assignee for that key, and only the first row whose key matches is notified, because return
     * leaves the whole method.
     */
    private fun handleSelectUser(roleName: String?, selectedUsers: User){
        Log.d("AssignRolesFragment", "handleSelectUser: roleName=$roleName, selectedUsers=$selectedUsers")
        if (roleName == null) return
        if (viewModel.hasRoleMember(roleName) && TextUtils.isEmpty(selectedUsers.email)) {
            AndroidUtils.showWarningDialog(requireContext())
            return
        }
        viewModel.members[roleName] = selectedUsers
        rolesAdapter.differ.currentList.forEachIndexed { position, role ->
            if (TextUtils.equals(role, roleName)) {
                rolesAdapter.notifyItemChanged(position)
                return
            }
        }
    }

    private fun handleSelectViewers(contacts: List<ContactItem<*>?>?){
        Log.d("AssignRolesFragment", "handleSelectViewers: ")
        if (contacts != null) {
            // The result replaces the whole viewer list, while a null list leaves the viewers as
            // they were. The view model is updated right away, not only when Next is pressed.
            viewersAdapter.setItems(contacts as MutableList<ContactItem<*>>?)
            viewModel.selectedItems = viewersAdapter!!.invitedContacts
        }
    }
}
