/*
 * Shows the members or the managers of a client group in a list, reading them from a
 * ClientGroupViewModel that is shared with the host activity. The "key_is_manager" argument picks
 * which list is shown, and the toolbar title shows its count. onViewCreated runs setupToolbar,
 * then setupRecyclerView, then the first refresh. That order matters because setupRecyclerView
 * creates memberAdapter and registers the edit menu. Status LiveData from the view model is
 * observed to reload the title and rows after add or remove requests. A long press opens a popup
 * menu whose actions call back into the view model.
 */
package app.clientgroup

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.calendar.CallNowFragment
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.config.FeatureConfig
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.links.FeatureChecks
import app.meet.SessionManager
import app.model.User
import app.util.SnackbarUtils
import app.util.UserNameUtil
import app.data.Resource
import app.launch.MeetLauncher
import parcel.ParcelUtils
import app.core.AppContext
import app.core.AppCore
import base.BaseFragment

open class BaseMemberFragment : BaseFragment() {
    /**
     * Scoped to the activity, so every fragment in the same activity gets the same instance and
     * sees the same member lists.
     */
    lateinit var viewModel: ClientGroupViewModel
    lateinit var toolbar: MaterialToolbar
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ConcatAdapter
    lateinit var memberAdapter: MemberAdapter
    /**
     * Assigned only inside onCreateMenu, which runs only when setupMenuProvider registers the
     * provider (not a manager list and the group is editable).
     */
    lateinit var editMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before onViewCreated, because setupToolbar reads counts from the view
        // model.
        viewModel = ViewModelProvider(requireActivity()).get(ClientGroupViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_client_group_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        setupRecyclerView(view)
        // memberAdapter exists only after setupRecyclerView, so this call must stay after it.
        memberAdapter.refresh()
        if (shouldObserveMembers()) {
            viewModel.removeMembersStatus().observe(viewLifecycleOwner, ::onRemoveMembersStatus)
        }
    }

    open fun setupToolbar(view: View) {
        toolbar = view.findViewById(IdRes.toolbar)
        (requireActivity() as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (isManager()) {
            // In manager mode the title counts managers, otherwise members; onRemoveMembersStatus
            // repeats the same choice.
            toolbar.title = getString(StringRes.client_group_managers_count, viewModel.getManagers().count())
        } else {
            toolbar.title = getString(StringRes.client_group_members_count, viewModel.getMembers().count())
        }

        toolbar.setNavigationOnClickListener(::onNavigateBack)
    }

    open fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(IdRes.recycler_client_group_members)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        memberAdapter = MemberAdapter()
        adapter = ConcatAdapter(memberAdapter)
        recyclerView.adapter = adapter
        // Runs at the end of recycler setup, so viewLifecycleOwner is already available for the
        // provider and the observer.
        setupMenuProvider()
    }

    open fun setupMenuProvider() {
        // Manager lists and non-editable groups get no edit menu, and they never observe
        // membersStatus.
        if (isManager() || !viewModel.isEditable()) {
            return
        }

        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(MenuRes.menu_edit, menu)
                    // Kept so the item can be reached later; it is set each time the menu is
                    // rebuilt.
                    editMenuItem = menu.findItem(IdRes.menu_item_edit)
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    if (menuItem.itemId == IdRes.menu_item_edit) {
                        // An existing fragment under the "EditClientFragment" tag is reused;
                        // otherwise a new AddMembersFragment is created. In both cases it gets
                        // this fragment's arguments.
                        var fragment: Fragment? =
                            parentFragmentManager.findFragmentByTag("EditClientFragment")
                        if (fragment == null) {
                            fragment = AddMembersFragment.createInstance()
                        }
                        fragment.arguments = arguments
                        // Added on top of this fragment, not in place of it, and put on the back
                        // stack so back returns here.
                        parentFragmentManager.beginTransaction()
                            .add(IdRes.fragment_container, fragment, "EditClientFragment")
                            .addToBackStack(null)
                            .commit()
                    }
                    // Reports the event as handled only for the edit item, so other items reach
                    // other providers.
                    return menuItem.itemId == IdRes.menu_item_edit
                }
            }, viewLifecycleOwner, Lifecycle.State.RESUMED
        )

        // LiveData passes its latest value to a new observer. Resetting to IDLE first keeps an old
        // COMPLETED from refreshing the list and showing the snackbar again; IDLE only hits the
        // log branch.
        viewModel.membersStatus().value = Resource(Resource.Status.IDLE)
        viewModel.membersStatus().observe(viewLifecycleOwner, ::onMembersStatusChanged)
    }

    private fun onMembersStatusChanged(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> super.showLoading()
            Resource.Status.COMPLETED -> {
                // This observer exists only in member mode, so the title always uses the member
                // count here.
                toolbar.title = getString(StringRes.client_group_members_count, viewModel.getMembers().count())
                memberAdapter.refresh()
                view?.let {
                    SnackbarUtils.makeSnackbar(it, getString(StringRes.members_updated), Snackbar.LENGTH_LONG).show()
                }
                super.hideLoading()
            }

            Resource.Status.FAILED -> super.hideLoading()
            else -> Log.d("LOG_TAG", "onViewCreated: handle ${resource.status}")
        }
    }

    private fun onRemoveMembersStatus(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> super.showLoading()
            Resource.Status.COMPLETED -> {
                super.hideLoading()
                if (isManager()) {
                    toolbar.title = getString(StringRes.client_group_managers_count, viewModel.getManagers().count())
                } else {
                    toolbar.title = getString(StringRes.client_group_members_count, viewModel.getMembers().count())
                }
                memberAdapter.refresh()
            }

            Resource.Status.FAILED -> {
                super.hideLoading()
                // The dialog is given a null message argument.
                AndroidUtils.showMessageDialog(requireContext(), null)
            }

            else -> Log.d("LOG_TAG", "removeMembersStatusObserve: handle ${resource.status}")
        }
    }

    private fun onNavigateBack(view: View) {
        parentFragmentManager.popBackStack()
    }

    open fun shouldObserveMembers(): Boolean {
        return true
    }

    open fun canOpenClientProfile(): Boolean {
        // Missing arguments count as an empty bundle, so the flag is false.
        val bundle = arguments ?: Bundle()
        return bundle.getBoolean("key_can_open_client_profile", false)
    }

    open fun canRemoveMembers(): Boolean {
        // Subclasses override this to show the per-row remove button.
        return false
    }

    open fun isManager(): Boolean {
        // False unless a factory or caller put "key_is_manager" into the arguments, for example
        // newManagerInstance.
        val data = arguments ?: Bundle()
        return data.getBoolean("key_is_manager", false)
    }

    /**
     * Keeps its own copy of the rows, filled from the view model by refresh and changed locally by
     * addMembers and removeMember.
     */
    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        private val members: MutableList<User> = ArrayList()

        fun refresh() {
            // Replaces the whole list, so refresh after any view model change;
            // notifyDataSetChanged then rebinds every row.
            members.clear()
            if (isManager()) {
                members.addAll(viewModel.getManagers())
            } else {
                members.addAll(viewModel.getMembers())
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(LayoutRes.item_client_group_member, parent, false)
            return MemberViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            // The middle argument comes from shouldObserveMembers(); the long-click handler later
            // receives it as its isManager flag.
            holder.bind(members[position], shouldObserveMembers(), position)
        }

        override fun getItemCount(): Int {
            return members.size
        }

        fun getMembers(): List<User> {
            // Hands out the backing list itself, so callers see later changes to it.
            return members
        }

        fun addMembers(addMembers: List<User>) {
            // New users go to the front. Adding 2 users to 3 rows puts them at positions 0–1 and
            // moves the old rows to 2–4.
            members.addAll(0, addMembers)
            notifyItemRangeInserted(0, addMembers.size)
        }

        fun removeMember(member: User, position: Int) {
            members.remove(member)
            notifyItemRemoved(position)
            // Each row captured its index when bound. Rebinding every row after a removal gives
            // rows below it their new, lower index.
            notifyItemRangeChanged(0, itemCount)
        }
    }

    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView = itemView.findViewById<ConstraintLayout>(IdRes.rootview)
        private val titleView = itemView.findViewById<TextView>(IdRes.tv_title)
        private val subtitleView = itemView.findViewById<TextView>(IdRes.tv_subtitle)
        private val avatarView = itemView.findViewById<MXCoverView>(IdRes.user_avatar)
        private val externalIndicator = itemView.findViewById<ImageView>(IdRes.external_indicator)
        private val removeButton = itemView.findViewById<AppCompatImageView>(IdRes.iv_remove)

        /**
         * Holders are reused, so every visual property set here is set in both branches.
         */
        fun bind(member: User, shouldObserveMembers: Boolean, index: Int) {
            titleView.text = UserNameUtil.getPlainName(member)
            externalIndicator.visibility =
                if (FeatureChecks.isExternalUser(member)) View.VISIBLE else View.GONE
            // The presence cover shows only when presence is on, the OOO-only mode is off and the
            // user is not restricted.
            val coverVisible = FeatureConfig.isUserPresenceEnabled() &&
                    !FeatureConfig.isShowOOOOnly() &&
                    !member.isRestrictedUser
            CoverViewHelper.loadItemCover(avatarView, member, coverVisible)
            subtitleView.visibility = View.VISIBLE
            if (member.isMyself2) {
                subtitleView.text = AppContext.getString(StringRes.you)
            } else {
                subtitleView.text = FeatureChecks.getRoleLabel(member)
            }
            // Runs after the role or "you" text, so a disabled user always shows the disabled
            // label at half opacity.
            if (member.isDisabled) {
                subtitleView.text = AppContext.getString(StringRes.disabled)
                // Set back to 1 in the else branch, because a dimmed row can be reused for an
                // enabled user.
                rootView.alpha = 0.5f
            } else {
                rootView.alpha = 1f
            }

            if (canRemoveMembers()) {
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener {
                    onRemoveClicked(member, index, it)
                }
            } else {
                removeButton.visibility = View.GONE
            }

            if (canOpenClientProfile()) {
                itemView.setOnClickListener {
                    onItemClicked(member, it)
                }
            }
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean = onItemLongClicked(shouldObserveMembers, member, v)

            })
        }

        private fun onItemClicked(member: User, view: View) {
            // Uses the contact manager's copy of the user when it has one, and falls back to the
            // row's own object.
            val user = AppCore.getInstance().contactManager.getUser(member.userId) ?: member
            startActivity(ProfileDetailsActivity.createIntent(activity, user))
        }

        /**
         * The popup opens only when the flag is true; the long click is consumed either way.
         */
        private fun onItemLongClicked(isManager: Boolean, member: User, view: View): Boolean {
            if (isManager) {
                showMemberMenu(view, member)
                return true
            }
            return true
        }

        private fun onRemoveClicked(member: User, index: Int, view: View) {
            removeMember(member, index)
        }
    }

    companion object Factory {
        fun newInstance(): BaseMemberFragment {
            val bundle = Bundle()
            // Gets an empty bundle, so isManager and canOpenClientProfile are both false.
            val fragment = BaseMemberFragment()
            fragment.arguments = bundle
            return fragment
        }

        fun newManagerInstance(bundle: Bundle): BaseMemberFragment {
            val fragment = BaseMemberFragment()
            // Copies the caller's bundle so it is not changed, then forces manager mode on.
            val newBundle = Bundle().also {
                it.putAll(bundle)
                it.putBoolean("key_is_manager", true)
            }
            fragment.arguments = newBundle
            return fragment
        }
    }

    /**
     * The default removes the row from the adapter only; subclasses can override it to also change
     * the data.
     */
    open fun removeMember(member: User, index: Int) {
        memberAdapter.removeMember(member, index)
    }

    private fun showMemberMenu(view: View, member: User) {
        val popup = PopupMenu(view.context, view)
        popup.setGravity(Gravity.END)
        val menu = popup.menu
        // The item ids 0, 1 and 2 added here are the ids dispatched in onMemberMenuItemSelected.
        if (viewModel.canShowMemberActions(member)) {
            if (viewModel.canMakeManager(member)) {
                menu.add(0, 0, 0, StringRes.set_as_manager)
            }

            if (viewModel.canCallMember(member)) {
                menu.add(0, 1, 0, StringRes.call)
            }
        }

        if (viewModel.isEditable()) {
            // Removal is offered only in editable groups and only for service-account members.
            if (member.isServiceAccount) {
                menu.add(0, 2, 0, StringRes.remove_member)
            }
        }

        popup.setOnMenuItemClickListener { menuItem -> onMemberMenuItemSelected(member, menuItem) }
        popup.show()
    }

    /**
     * Always returns true, so every click counts as handled, including any other ids.
     */
    private fun onMemberMenuItemSelected(member: User, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            0 -> {
                viewModel.toggleManager(member)
            }

            1 -> {
                // Call
                if (LiveMeetManager.isMeetInProgress()) {
                    // A running meet is joined; the view model is not asked to call.
                    MeetLauncher.getInstance().joinMeet()
                } else if (!viewModel.tryCall(member)) {
                    // With calling allowed, the call-now screen opens with this member as the only
                    // invitee; otherwise the view model starts the call directly. Both paths use
                    // the same topic.
                    val isCallAllowed = AppCore.getInstance().session.isCallAllowed
                    if (isCallAllowed) {
                        val selected: MutableList<UserObjectVO> = ArrayList()
                        var userObjectVO = UserObjectVO()
                        userObjectVO.copyFrom(member)
                        selected.add(userObjectVO)
                        val bundle = Bundle()
                        bundle.putParcelable(
                            "invitees",
                            ParcelUtils.wrapList(selected)
                        )
                        val callTopic = AppContext.getString(
                            StringRes.call_topic_format,
                            SessionManager.getInstance().currentUser.firstName +
                                    "+" +
                                    member.firstName
                        )
                        bundle.putString("arg_default_meet_topic", callTopic)
                        bundle.putBoolean("is_show_call_topic", true)
                        ActivityNavigator.openInStack(
                            context, MXStackActivity::class.java,
                            CallNowFragment::class.java, bundle
                        )
                    } else {
                        val callTopic = AppContext.getString(
                            StringRes.call_topic_format,
                            SessionManager.getInstance().currentUser.firstName +
                                    "+" +
                                    member.firstName
                        )
                        viewModel.startCallWithTopic(member, callTopic)
                    }
                }
            }

            2 -> {
                // The manager list ignores removal.
                if (!isManager()) {
                    viewModel.deleteMember(member)
                }
            }
        }

        return true
    }
}
