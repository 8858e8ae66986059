/*
 * Shows a client group's profile page: a collapsing header with avatar, name and member count, and
 * one RecyclerView that stacks four section adapters through a ConcatAdapter (description,
 * clients, managers, shared conversations). All data lives in an activity-scoped
 * ClientGroupViewModel. onViewCreated registers observers on its status LiveData and calls
 * loadTeam with the Team unwrapped from the fragment arguments. When loading completes, the header
 * and every section are refreshed from the view model's lists. Each list section keeps a truncated
 * copy and adds a title row, an empty row or a "view all" row. A long press on a member opens a
 * popup menu whose chat, call and role actions go back into the view model, and the fragment
 * listens to the session's Group2 between onViewCreated and onDestroyView.
 */
package app.clientgroup

import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.MessageHelper
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.calendar.CallNowFragment
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import app.model.Room
import app.model.BinderUpdate
import app.model.Group2
import com.belrazo.meetsdk.Participant
import app.model.Team
import app.model.UserBinder

import app.config.FeatureConfig
import app.config.R

import app.meet.SessionManager

import app.links.FeatureChecks

import app.config.AppServices

import app.user.User

import app.editor.SharedConversationListFragment

import app.data.Resource

import app.text.StringUtil

import app.launch.MeetLauncher
import app.core.AppCore

import parcel.ParcelUtils

import app.core.AppContext

import base.BaseFragment

import app.util.BinderUtil
import app.util.SnackbarUtils
import app.util.UserNameUtil

/**
 * 客户组信息页面
 *
 */
class ClientGroupFragment : BaseFragment(), Group2.Listener {
    /**
     * The only scrolling list on the page; every section is a set of rows in it, not a separate
     * view.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Joins the four section adapters, so one notifyDataSetChanged here rebinds every section;
     * presence updates and group updates use it.
     */
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var descriptionAdapter: DescriptionAdapter
    private lateinit var clientsAdapter: ClientsAdapter
    private lateinit var managerAdapter: ManagerAdapter
    private lateinit var sharedConversationAdapter: SharedConversationAdapter
    private lateinit var clientGroupAvatar: MXCoverView
    private lateinit var clientGroupTitle: AppCompatTextView
    private lateinit var clientGroupSubtitle: AppCompatTextView
    /**
     * Taken from the activity's ViewModelProvider, so any fragment in the same activity that asks
     * for ClientGroupViewModel gets this same instance and its lists.
     */
    private lateinit var viewModel: ClientGroupViewModel
    /**
     * Its title is set to the team name in refreshHeader.
     */
    private lateinit var collapseToolbarLayout: CollapsingToolbarLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_client_group_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before the adapters are attached below, because every section's
        // getItemCount reads the view model's lists.
        viewModel = ViewModelProvider(requireActivity())[ClientGroupViewModel::class.java]

        collapseToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout)
        // Makes the toolbar the activity's action bar and wires its navigation icon.
        setupToolbar(view)

        clientGroupAvatar = view.findViewById(R.id.ic_group_avatar)
        clientGroupTitle = view.findViewById(R.id.tv_group_title)
        clientGroupSubtitle = view.findViewById(R.id.tv_group_subtitle)

        recyclerView = view.findViewById(R.id.client_groups_profile_list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        descriptionAdapter = DescriptionAdapter()
        clientsAdapter = ClientsAdapter()
        managerAdapter = ManagerAdapter()
        sharedConversationAdapter = SharedConversationAdapter()
        // The argument order is the on-screen order. Each sub-adapter receives positions local to
        // itself, which is why every section treats its own position 0 as its title or header row.
        concatAdapter = ConcatAdapter(
            descriptionAdapter,
            clientsAdapter,
            managerAdapter,
            sharedConversationAdapter
        )
        recyclerView.adapter = concatAdapter

        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and a
        // recreated view registers fresh ones without duplicates.
        viewModel.loadStatus.observe(viewLifecycleOwner) { resource ->
            onSetupStatusChanged(resource)
        }
        viewModel.presenceStatus.observe(viewLifecycleOwner) { resource ->
            onPresenceStatusChanged(resource)
        }
        viewModel.addMembersStatus.observe(viewLifecycleOwner) { resource ->
            onAddMembersStatusChanged(resource)
        }
        viewModel.removeMembersStatus.observe(viewLifecycleOwner) { resource ->
            onRemoveMembersStatusChanged(resource)
        }
        viewModel.startChatStatus.observe(viewLifecycleOwner) { resource ->
            onChatStatusChanged(resource)
        }
        viewModel.startCallStatus.observe(viewLifecycleOwner) { resource ->
            onCallStatusChanged(resource)
        }
        // Each event carries a Participant; the handler wraps it in a User and passes it to
        // BinderNavigator.startCall under "call_peer_user".
        viewModel.callPeerEvent.observe(viewLifecycleOwner) { participant ->
            onOpenProfileRequested(participant)
        }

        // Without a "UserTeamVO" argument no load starts here, and the observers receive no
        // loadStatus from this call.
        getUserTeam()?.let {
            // 加载客户组数据
            viewModel.loadTeam(it)
        }

        // 监听接口回调
        val group = SessionManager.getInstance().group
        // Paired with removeListener in onDestroyView; when the session has no group, no onUpdated
        // callbacks reach this screen.
        group?.addListener(this)

    }

    override fun onDestroyView() {
        // Removed before super so that a later group update cannot call notifyDataSetChanged on
        // adapters whose view is gone.
        SessionManager.getInstance().group?.removeListener(this)
        super.onDestroyView()
    }

    /**
     * 设置Toolbar
     */
    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)

        // 设置顶部栏
        (requireActivity() as? AppCompatActivity)?.apply {
            // When the host is not an AppCompatActivity this block is skipped; the navigation
            // listener below is attached either way.
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Toolbar左边的导航图标
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
    }

    /**
     * Finishes the hosting activity instead of popping the fragment back stack.
     */
    private fun onNavigationClick(view: View) {
        requireActivity().finish()
    }


    /**
     * 描述
     */
    inner class DescriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val descriptionView: TextView = itemView.findViewById(R.id.team_profile_detail_des)

        /**
         * Uses the same test as DescriptionAdapter.getItemCount; the GONE branch keeps the row
         * hidden when the bind finds no team or an empty description.
         */
        fun bind(clientGroup: Team?) {
            if (clientGroup != null && !StringUtil.isEmpty(clientGroup.description)) {
                itemView.visibility = View.VISIBLE
                descriptionView.text = clientGroup.description
            } else {
                itemView.visibility = View.GONE
            }
        }
    }

    /**
     * Produces zero or one row. It reads the team from the fragment arguments on every call rather
     * than caching it, and refreshHeader notifies it after a load so the row count is recomputed.
     */
    inner class DescriptionAdapter : RecyclerView.Adapter<DescriptionViewHolder>() {

        /**
         * Example: a null or empty description gives 0 rows, so the section takes no space; any
         * non-empty text gives 1.
         */
        override fun getItemCount(): Int {
            val clientGroup = getUserTeam()
            return if (clientGroup != null && !StringUtil.isEmpty(clientGroup.description)) {
                1
            } else {
                0
            }
        }

        override fun onBindViewHolder(holder: DescriptionViewHolder, position: Int) {
            holder.bind(getUserTeam())
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DescriptionViewHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_client_group_description, parent, false)
            return DescriptionViewHolder(itemView)
        }
    }

    /**
     * 分组的标题布局
     */
    class GroupTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Title row shared by the manager and conversation sections; the client section uses its
         * own HeaderViewHolder with a count and an edit button.
         */
        val titleView: AppCompatTextView = itemView.findViewById(R.id.group_profile_title_item)
    }

    /**
     * 显示没有数据的布局
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each section sets its own icon and text on bind, so one layout serves all three empty
         * states.
         */
        val emptyIcon: ImageView = itemView.findViewById(R.id.empty_icon)
        val emptyTitle: AppCompatTextView = itemView.findViewById(R.id.empty_title)
    }

    /**
     * 显示All布局
     */
    class ViewAllViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The label and click handler are set per section when the row is bound.
         */
        val viewAllButton: Button = itemView.findViewById(R.id.view_all)
    }

    /**
     * 成员列表项
     */
    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Its alpha is lowered to 0.5 for disabled members and restored to 1 otherwise.
         */
        val rootView: ConstraintLayout = itemView.findViewById(R.id.rootview)
        val externalIndicator: ImageView = itemView.findViewById(R.id.external_indicator)
        val titleText: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleText: TextView = itemView.findViewById(R.id.tv_subtitle)
        val avatar: MXCoverView = itemView.findViewById(R.id.user_avatar)
        /**
         * Always hidden on this screen; bindMemberViewHolder sets it to GONE on every bind.
         */
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        /**
         * Not referenced by bindMemberViewHolder.
         */
        val pendingIcon: ImageView = itemView.findViewById(R.id.iv_status_pending)
    }

    /**
     * Manager标题\人员列表
     */
    inner class ManagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_TYPE_TITLE = 0
        private val VIEW_TYPE_NORMAL = 1
        private val VIEW_TYPE_EMPTY = 2
        private val VIEW_TYPE_VIEW_ALL = 3
        private val MAX_COUNT = 10

        /**
         * Truncated copy of viewModel.managerMembers, filled only by setManagers.
         */
        private val managerMembers = arrayListOf<BinderUpdate>()

        /**
         * Example: 13 managers in the view model means setManagers keeps 10, giving 12 rows
         * (title, 10 managers, view all at position 11). 4 managers give 5 rows; none gives 2
         * (title and empty).
         */
        override fun getItemCount(): Int {
            if (hasClientProfile()) {
                return 0
            }
            // 如果Manager列表没有数据，显示空布局
            return if (managerMembers.isEmpty()) {
                2 // 显示title和empty layout
            } else {
                // Checks the view model's full list, since the local copy never exceeds MAX_COUNT
                // and could not show that more exist.
                if (viewModel.managerMembers.size > MAX_COUNT) {
                    2 + managerMembers.size // viewAll + title + max members
                } else {
                    1 + managerMembers.size // title + members
                }
            }
        }

        /**
         * Position 0 is always the title. With no managers the only other position, 1, is the
         * empty row. With 13 managers, position 11 equals managerMembers.size + 1 and becomes view
         * all.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> VIEW_TYPE_TITLE
                managerMembers.isEmpty() -> VIEW_TYPE_EMPTY
                viewModel.managerMembers.size > MAX_COUNT && position == managerMembers.size + 1 -> VIEW_TYPE_VIEW_ALL
                else -> VIEW_TYPE_NORMAL
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_TITLE -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_group_profile_title, parent, false)
                    GroupTitleViewHolder(itemView)
                }
                VIEW_TYPE_EMPTY -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_empty, parent, false)
                    EmptyViewHolder(itemView)
                }
                VIEW_TYPE_VIEW_ALL -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_view_all, parent, false)
                    ViewAllViewHolder(itemView)
                }
                else -> {
                    val itemView =
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_client_group_member, parent, false)
                    MemberViewHolder(itemView)
                }
            }
        }

        /**
         * Member rows sit at positions 1 to managerMembers.size, hence the position - 1 index.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is GroupTitleViewHolder) {
                holder.titleView.text = holder.titleView.resources.getString(R.string.managers)
            } else if (holder is MemberViewHolder) {
                bindMemberViewHolder(holder, managerMembers[position - 1])
            } else if (holder is ViewAllViewHolder) {
                // 点击打开全部列表
                holder.viewAllButton.setOnClickListener { openManagerList(it) }
            } else if (holder is EmptyViewHolder) {
                holder.emptyIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        holder.emptyIcon.resources,
                        R.drawable.ic_empty_members,
                        null
                    )
                )
                holder.emptyTitle.text = holder.emptyTitle.resources.getString(R.string.no_managers)
            }
        }

        /**
         * Uses a fragment already registered under "ClientGroupMemberListFragment" if there is
         * one, otherwise builds the manager list from this fragment's arguments or an empty
         * Bundle. The client section's openMemberList uses the same tag.
         */
        private fun openManagerList(view: View) {
            val fragment =
                parentFragmentManager.findFragmentByTag("ClientGroupMemberListFragment")
                    ?: BaseMemberFragment.newManagerInstance(arguments ?: Bundle())
            // add keeps this fragment underneath the new one, and addToBackStack lets back return
            // to it.
            parentFragmentManager.beginTransaction()
                .add(R.id.container, fragment, "ClientGroupMemberListFragment")
                .addToBackStack(null).commit()
        }

        /**
         * Called from refreshManagerAdapter after a completed load; the list is replaced
         * wholesale, so the whole adapter is notified.
         */
        fun setManagers(members: List<BinderUpdate>) {
            managerMembers.clear()
            if (members.size > MAX_COUNT) {
                managerMembers.addAll(members.subList(0, MAX_COUNT))
            } else {
                managerMembers.addAll(members)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * 对话
     */
    inner class SharedConversationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_TYPE_TITLE = 0
        private val VIEW_TYPE_NORMAL = 1
        private val VIEW_TYPE_EMPTY = 2
        private val VIEW_TYPE_VIEW_ALL = 3
        private val MAX_COUNT = 5

        private val conversations = arrayListOf<UserBinder>()

        /**
         * Example: 8 conversations in the view model leave 5 in the local copy, giving 7 rows with
         * view all at position 6.
         */
        override fun getItemCount(): Int {
            // 如果没有数据，显示空布局
            return if (conversations.isEmpty()) {
                2 // 显示title和empty layout
            } else {
                if (viewModel.sharedConversations.size > MAX_COUNT) {
                    2 + conversations.size // viewAll + title + max members
                } else {
                    1 + conversations.size // title + members
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> VIEW_TYPE_TITLE
                conversations.isEmpty() -> VIEW_TYPE_EMPTY
                // The view-all test compares the view model's full size with MAX_COUNT, and its
                // position is the local count + 1.
                viewModel.sharedConversations.size > MAX_COUNT && position == conversations.size + 1 -> VIEW_TYPE_VIEW_ALL
                else -> VIEW_TYPE_NORMAL
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_TITLE -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_group_profile_title, parent, false)
                    GroupTitleViewHolder(itemView)
                }
                VIEW_TYPE_EMPTY -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_empty, parent, false)
                    EmptyViewHolder(itemView)
                }
                VIEW_TYPE_VIEW_ALL -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_view_all, parent, false)
                    ViewAllViewHolder(itemView)
                }
                else -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_conversation, parent, false)
                    ConversationViewHolder(itemView)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is GroupTitleViewHolder) {
                holder.titleView.text = holder.titleView.resources.getText(R.string.shared_conversations)
            } else if (holder is EmptyViewHolder) {
                holder.emptyIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        holder.emptyIcon.resources,
                        R.drawable.ic_empty_conversations,
                        null
                    )
                )
                holder.emptyTitle.text =
                    holder.emptyTitle.resources.getString(R.string.no_shared_conversations)
            } else if (holder is ViewAllViewHolder) {
                // The label shows the full count from the view model (8 in the example above), not
                // the five shown.
                holder.viewAllButton.text =
                    holder.viewAllButton.resources.getString(
                        R.string.view_all_count,
                        viewModel.sharedConversations.size
                    )
                // onAddConversationClick opens the full shared-conversation list screen.
                holder.viewAllButton.setOnClickListener { onAddConversationClick(it) }
            } else if (holder is ConversationViewHolder) {
                // Conversation rows occupy positions 1 to conversations.size, so position - 1
                // indexes the local copy.
                val conversation = conversations[position - 1]
                CoverViewHelper.loadBinderCoverSimple(holder.avatar, conversation)
                val conversationTitle = BinderUtil.getBinderTitle(conversation)
                holder.titleText.text = conversationTitle
                // The pending icon is shown only when the channel status equals one of the two
                // tested values; any other value hides it. Setting it either way matters because
                // holders are recycled.
                val isPending =
                    BinderUtil.getBinderChannelStatus(conversation) == 20 || BinderUtil.getBinderChannelStatus(conversation) == 10
                holder.pendingIcon.visibility = if (isPending) View.VISIBLE else View.GONE
                // The row's tag holds the bound conversation.
                holder.itemView.tag = conversation
                holder.itemView.setOnClickListener {
                    onConversationClick(
                        conversation,
                        it
                    )
                }
            }
        }

        /**
         * 查看全部对话
         */
        private fun onAddConversationClick(view: View) {
            // Copies the team from the arguments into a UserTeamVO and wraps it under
            // "UserTeamVO", the same key getUserTeam reads, so the list screen can read the team
            // the same way.
            val bundle = Bundle()
            val vo = UserTeamVO()
            vo.copyFrom(getUserTeam())
            bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(vo))
            // Starts SharedConversationListFragment inside MXStackActivity for a result with its
            // REQUEST_CODE.
            ActivityNavigator.startFragmentForResult(
                activityContext,
                MXStackActivity::class.java,
                SharedConversationListFragment::class.java.name,
                bundle,
                SharedConversationListFragment.REQUEST_CODE
            )
        }

        private fun onConversationClick(conversation: UserBinder, view: View) {
            // Opens the chat for the conversation's binderId through AppServices, passing 0L and
            // null as the remaining arguments.
            AppServices.openChat(conversation.binderId, 0L, null)
        }

        /**
         * Same truncation rule as setManagers, with a limit of 5; called from
         * refreshConversationAdapter.
         */
        fun setConversations(conversations: List<UserBinder>) {
            this.conversations.clear()
            if (conversations.size > MAX_COUNT) {
                this.conversations.addAll(conversations.subList(0, MAX_COUNT))
            } else {
                this.conversations.addAll(conversations)
            }
            notifyDataSetChanged()
        }

        /**
         * 对话布局
         */
        inner class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * View holder for conversation rows: cover image, title and pending marker.
             */
            val avatar: MXCoverView = itemView.findViewById(R.id.iv_chat_cover)
            val titleText: TextView = itemView.findViewById(R.id.tv_chat_title)
            val pendingIcon: ImageView = itemView.findViewById(R.id.pending_icon)
        }
    }

    /**
     * Returns null when the arguments are missing or lack "BinderObjectVO". requireArguments is
     * reached only after the containsKey check has passed, so it cannot throw here.
     */
    private fun getBinderObject(): Room? {
        val vo = arguments?.takeIf {
            it.containsKey("BinderObjectVO")
        }?.let {
            val parcelable = requireArguments().getParcelable<Parcelable>("BinderObjectVO")
            ParcelUtils.unwrap<BinderObjectVO>(parcelable)
        }
        return vo?.toBinderObject()
    }

    /**
     * Same pattern for "UserTeamVO". It is called from the description row's count and bind, the
     * header and the menus, so the argument is unwrapped again on each call.
     */
    private fun getUserTeam(): Team? {
        val vo = arguments?.takeIf {
            it.containsKey("UserTeamVO")
        }?.let {
            val parcelable = requireArguments().getParcelable<Parcelable>("UserTeamVO")
            ParcelUtils.unwrap<UserTeamVO>(parcelable)
        }
        return vo?.toUserTeam()
    }

    /**
     * 是客户档案，则隐藏Manager分组
     */
    private fun hasClientProfile(): Boolean {
        val binderObject = getBinderObject()
        val boolean = arguments?.let {
            it.getBoolean("key_open_client_profile_from_meet", false)
        }
        return binderObject != null || boolean == true
    }

    /**
     * A missing flag or null arguments give false, and then member rows get no profile click
     * listener.
     */
    private fun canOpenClientProfile(): Boolean {
        return arguments?.getBoolean("key_can_open_client_profile", false) == true
    }

    /**
     * Uses an "EditClientFragment" already in the manager or creates AddMembersFragment, then
     * gives it this fragment's arguments before adding it over this screen with a back-stack
     * entry.
     */
    private fun openEditClient() {
        val fragment = parentFragmentManager.findFragmentByTag("EditClientFragment")
            ?: AddMembersFragment.createInstance()
        fragment.arguments = arguments
        parentFragmentManager.beginTransaction()
            .add(R.id.container, fragment, "EditClientFragment")
            .addToBackStack(null).commit()
    }

    /**
     * 设置数据
     */
    private fun onSetupStatusChanged(resource: Resource<*>) {
        when (resource.status) {

            Resource.Status.REQUESTING -> {
                showProgress()
            }

            Resource.Status.COMPLETED -> {
                refreshHeader()
                refreshClientsAdapter()
                refreshManagerAdapter()
                refreshConversationAdapter()
                hideProgress()
            }

            Resource.Status.FAILED -> {
                hideProgress()
                // FAILED hides the progress indicator and shows a generic error alert with no
                // message of its own.
                AndroidUtils.showErrorAlert(requireContext(), null)
            }

            else -> {
                // Any other status is only logged.
                Log.d(
                    "LOG_TAG",
                    "onViewCreated: handle ${resource.status}"
                )
            }
        }
    }

    /**
     * Presence can change the avatar of any member row, so the whole concatenated list is rebound
     * rather than one section.
     */
    private fun onPresenceStatusChanged(resource: Resource<*>) {
        if (resource.status == Resource.Status.COMPLETED) {
            concatAdapter.notifyDataSetChanged()
        } else {
            Log.d(
                "LOG_TAG",
                "queryPresenceStatusObserve: handle ${resource.status}"
            )
        }
    }

    /**
     * 添加Client成员
     */
    private fun onAddMembersStatusChanged(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> {
            }

            Resource.Status.COMPLETED -> {
                hideProgress()
                // 重新加载所有数据
                getUserTeam()?.let {
                    viewModel.loadTeam(it)
                }
                // The snackbar is shown only while the fragment still has a view.
                view?.let {
                    SnackbarUtils.makeSnackbar(it, getString(R.string.members_added), 0).show()
                }
            }

            else -> {
                Log.d("LOG_TAG", "addMembersStatusObserve: handle ${resource.status}")
            }
        }
    }

    /**
     * 移除Client成员
     */
    private fun onRemoveMembersStatusChanged(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> {
                showProgress()
            }

            Resource.Status.COMPLETED -> {
                hideProgress()
                // On removal only the subtitle count and the client section are refreshed;
                // managers and conversations are not reloaded.
                clientGroupSubtitle.text = AppContext.getQuantityString(
                    R.plurals.member_count,
                    viewModel.clientMembers.size,
                    viewModel.clientMembers.size
                )
                clientsAdapter.reloadMembers()
            }

            Resource.Status.FAILED -> {
                hideProgress()
                AndroidUtils.showErrorAlert(requireContext(), null)
            }

            else -> {
                Log.d("LOG_TAG", "removeMembersStatusObserve: handle ${resource.status}")
            }
        }
    }

    /**
     * P2P会话
     */
    private fun onChatStatusChanged(resource: Resource<*>) {
        // Only drives the progress indicator and the error alert.
        when (resource.status) {
            Resource.Status.REQUESTING -> {
                showProgress()
            }

            Resource.Status.COMPLETED -> {
                hideProgress()
            }

            Resource.Status.FAILED -> {
                hideProgress()
                AndroidUtils.showErrorAlert(requireContext(), null)
            }

            else -> {
                Log.d("LOG_TAG", "startChatStatusObserve: handle ${resource.status}")
            }
        }
    }

    /**
     * 语音或Meet视频会议
     */
    private fun onCallStatusChanged(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> {
                // REQUESTING shows a "starting call" message rather than the progress indicator,
                // while COMPLETED and FAILED still call hideProgress.
                MessageHelper.showMessage(activityContext, getString(R.string.starting_call))
            }

            Resource.Status.COMPLETED -> {
                hideProgress()
            }

            Resource.Status.FAILED -> {
                hideProgress()
                // A failed call start shows the dedicated call error from ActivityNavigator
                // instead of the generic alert.
                ActivityNavigator.showStartCallError(requireContext())
            }

            else -> {
                Log.d("LOG_TAG", "startCallStatusObserve: handle ${resource.status}")
            }
        }
    }

    /**
     * Wraps the Participant in a User under "call_peer_user" and hands it to
     * BinderNavigator.startCall with a null second argument.
     */
    private fun onOpenProfileRequested(participant: Participant) {
        val bundle = Bundle()
        bundle.putParcelable("call_peer_user", User(participant))
        BinderNavigator.startCall(context, null, bundle)
    }

    /**
     * 刷新Header
     */
    private fun refreshHeader() {
        // Does nothing without a team argument. The description adapter is notified here because
        // its row count depends on the team's description.
        getUserTeam()?.let { team ->
            collapseToolbarLayout.title = team.name
            CoverViewHelper.loadFileCover(clientGroupAvatar, team)
            clientGroupTitle.text = team.name
            // The count comes from the view model's client list, formatted through the
            // member_count plural resource.
            clientGroupSubtitle.text =
                AppContext.getQuantityString(
                    R.plurals.member_count,
                    viewModel.clientMembers.size,
                    viewModel.clientMembers.size
                )
            descriptionAdapter.notifyDataSetChanged()
        }
    }

    private fun refreshClientsAdapter() {
        // Recopies the first 10 clients from the view model and rebinds the client section.
        clientsAdapter.reloadMembers()
    }

    private fun refreshManagerAdapter() {
        // Hands over the view model's full list; setManagers does the truncation.
        managerAdapter.setManagers(viewModel.managerMembers)
    }

    private fun refreshConversationAdapter() {
        // Hands over the full list; setConversations keeps at most 5.
        sharedConversationAdapter.setConversations(viewModel.sharedConversations)
    }

    /**
     * Client列表
     */
    inner class ClientsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val VIEW_TYPE_TITLE = 0
        private val VIEW_TYPE_NORMAL = 1
        private val VIEW_TYPE_EMPTY = 2
        private val VIEW_TYPE_VIEW_ALL = 3
        private val MAX_COUNT = 10

        /**
         * Truncated copy of viewModel.clientMembers, filled only by reloadMembers.
         */
        private val members = arrayListOf<BinderUpdate>()

        /**
         * Example: 12 clients in the view model leave 10 in members, giving 12 rows (header, 10
         * clients, view all at 11). Because the count reads the view model directly, it follows
         * that list even before reloadMembers has copied it.
         */
        override fun getItemCount(): Int {
            // 如果Client列表没有数据，显示空布局
            return if (viewModel.clientMembers.size == 0) {
                2 // title + empty
            } else {
                if (viewModel.clientMembers.size > MAX_COUNT) {
                    2 + members.size // title + max members + viewAll
                } else {
                    1 + members.size // title + members
                }
            }
        }

        /*
         *  如果项目是客户标题，则返回 0
         *  如果项目是 Client，则返回 1
         *  如果项目是empty空布局，则返回2
         *  如果项目是ViewAll，则返回3
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> VIEW_TYPE_TITLE
                // Here the empty check uses the local copy, while getItemCount uses the view
                // model's list.
                members.size == 0 -> VIEW_TYPE_EMPTY
                viewModel.clientMembers.size > MAX_COUNT && position == (members.size + 1) -> VIEW_TYPE_VIEW_ALL
                else -> VIEW_TYPE_NORMAL
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_TITLE -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_header, parent, false)
                    HeaderViewHolder(itemView)
                }
                VIEW_TYPE_EMPTY -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_empty, parent, false)
                    EmptyViewHolder(itemView)
                }
                VIEW_TYPE_VIEW_ALL -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_client_group_view_all, parent, false)
                    ViewAllViewHolder(itemView)
                }
                else -> {
                    val itemView =
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_client_group_member, parent, false)
                    MemberViewHolder(itemView)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The header shows the full client count, not the 10 rows displayed.
            if (holder is HeaderViewHolder) {
                holder.headerView.text = holder.headerView.resources.getString(
                    R.string.clients_count,
                    viewModel.clientMembers.size
                )

                holder.messageView.text =
                    holder.messageView.resources.getString(R.string.client_group_message)
                // The edit button is shown only when the view model allows editing members; its
                // click opens the edit screen through openEditClient.
                holder.editButton.isVisible = viewModel.canEditMembers()
                holder.editButton.setOnClickListener { onEditClick(it) }
            } else if (holder is EmptyViewHolder) {
                holder.emptyIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        holder.emptyIcon.resources,
                        R.drawable.ic_empty_members,
                        null
                    )
                )
                holder.emptyTitle.text = holder.emptyTitle.resources.getString(R.string.no_clients)
            } else if (holder is ViewAllViewHolder) {
                // 点击打开全部列表
                holder.viewAllButton.setOnClickListener { openMemberList(it) }
            } else if (holder is MemberViewHolder) {
                // Client rows sit at positions 1 to members.size.
                bindMemberViewHolder(holder, members.get(position - 1))
            }
        }

        /**
         * All成员
         */
        private fun openMemberList(view: View) {
            val fragment =
                parentFragmentManager.findFragmentByTag("ClientGroupMemberListFragment")
                    ?: BaseMemberFragment.newInstance()
            fragment.arguments = this@ClientGroupFragment.arguments
            parentFragmentManager.beginTransaction()
                .add(R.id.container, fragment, "ClientGroupMemberListFragment")
                .addToBackStack(null).commit()
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val headerView: AppCompatTextView = itemView.findViewById(R.id.tv_header)
            val editButton: Button = itemView.findViewById(R.id.button_edit_groups)
            val messageView: AppCompatTextView = itemView.findViewById(R.id.tv_message)
        }

        /**
         *  重新加载客户列表
         */
        fun reloadMembers() {
            members.clear()
            if (viewModel.clientMembers.size > MAX_COUNT) {
                this.members.addAll(viewModel.clientMembers.subList(0, MAX_COUNT))
            } else {
                this.members.addAll(viewModel.clientMembers)
            }
            notifyDataSetChanged()
        }

        private fun onEditClick(view: View) {
            openEditClient()
        }
    }

    /**
     * Shared by the client and manager sections. Title, subtitle, visibility and alpha are set on
     * every bind because holders are recycled across positions and sections.
     */
    private fun bindMemberViewHolder(
        holder: MemberViewHolder,
        member: BinderUpdate
    ) {
        holder.titleText.text =
            UserNameUtil.getPlainName(member)
        holder.externalIndicator.isVisible = FeatureChecks.isExternal(member)
        // Presence is shown only when user presence is enabled and FeatureConfig.isShowOOOOnly()
        // is false; restricted users never get it.
        val showPresence =
            FeatureConfig.isUserPresenceEnabled() && !FeatureConfig.isShowOOOOnly()

        CoverViewHelper.loadItemCover(holder.avatar, member, showPresence && !member.isRestrictedUser)

        holder.subtitleText.visibility = View.VISIBLE
        // The subtitle reads "me" for the current user and the role label for anyone else; a
        // disabled member's subtitle is then replaced by the disabled label.
        holder.subtitleText.text =
            if (member.isMyself) AppContext.getString(R.string.me) else FeatureChecks.getRoleLabel(
                member
            )

        holder.checkBox.visibility = View.GONE
        if (member.isDisabled) {
            holder.subtitleText.text = AppContext.getString(R.string.member_disabled)
            holder.rootView.alpha = 0.5f
        } else {
            holder.rootView.alpha = 1f
        }

        // Profile lookup order: the users of the BinderObjectVO argument matched by userId, then
        // the contact directory by id, then by email, and finally the member itself, so the
        // profile screen always receives a non-null contact.
        if (canOpenClientProfile()) {
            holder.itemView.setOnClickListener { v ->
                var contact: app.model.User? = null
                getBinderObject()?.let {
                    contact = it.allUsers?.find { it1 -> member.userId == it1.userId }
                }

                if (contact == null) {
                    contact = AppContext.getInstance().contactDirectory.findUserById(member.userId)
                    if (contact == null) {
                        contact = AppContext.getInstance().contactDirectory.findUserByEmail(member.email)
                    }
                    // 找不到联系人时使用成员本身
                    if (contact == null) {
                        contact = member
                    }
                }

                startActivity(ProfileDetailsActivity.createIntent(activityContext, contact))
            }
        }

        // A long press is always consumed, and onMemberLongClick opens the menu only for other
        // members.
        holder.itemView.setOnLongClickListener { v ->
            onMemberLongClick(member, v)
        }
    }

    /**
     * 显示成员对话框菜单
     */
    private fun showMemberMenu(view: View, member: BinderUpdate) {
        // Chat and call items need canInteract plus their own permission. The role item needs
        // canEditMembers and is added only when the member isAdminMember.
        val popupMenu = PopupMenu(view.context, view)
        popupMenu.gravity = Gravity.END

        if (viewModel.canInteract(member)) {
            // 私聊
            if (viewModel.canChat(member)) {
                popupMenu.menu.add(MENU_GROUP, MENU_CHAT_ONE_ON_ONE, 0, R.string.chat)
            }
            // 呼叫
            if (viewModel.canCall(member)) {
                popupMenu.menu.add(MENU_GROUP, MENU_CALL, 0, R.string.call)
            }
        }

        if (viewModel.canEditMembers()) {
            if (member.isAdminMember) {
                popupMenu.menu.add(MENU_GROUP, MENU_SET_MANAGER, 0, R.string.change_member_role)
            }
        }

        popupMenu.setOnMenuItemClickListener {
            onMemberMenuItemClick(member, it)
        }
        popupMenu.show()
    }

    /**
     * 用户菜单点击事件
     */
    private fun onMemberMenuItemClick(member: BinderUpdate, item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CHAT_ONE_ON_ONE -> {
                // 一对一聊天
                viewModel.startChat(member)
            }

            // 启动会议
            MENU_CALL -> {
                // If a meet is already running, the call item joins it instead of starting a new
                // call.
                if (LiveMeetManager.isMeetInProgress()) {
                    MeetLauncher.getInstance().joinMeet()
                } else {
                    // A restricted member stops here without any call being started.
                    if (viewModel.isCallRestricted(member)) {
                        return true
                    }

                    // 检查是否启用语音或视频呼叫
                    if (AppCore.getInstance().session.isCallAllowed) {
                        val bundle = Bundle()
                        val invitees = mutableListOf<UserObjectVO>()
                        invitees.add(UserObjectVO().apply {
                            copyFrom(member)
                        })
                        bundle.putParcelable(
                            "invitees",
                            ParcelUtils.wrap(invitees)
                        )

                        // 主题：当前用户名+被叫用户名
                        val topic = AppContext.getString(
                            R.string.meet_topic_format,
                            SessionManager.getInstance().currentUser.displayName + "+" + (member.displayName)
                        )
                        bundle.putString("arg_default_meet_topic", topic)
                        bundle.putBoolean("is_show_call_topic", true)
                        ActivityNavigator.startFragment(
                            context,
                            MXStackActivity::class.java,
                            CallNowFragment::class.java,
                            bundle
                        )
                    } else {
                        // 主题：当前用户名+被叫用户名
                        val topic = AppContext.getString(
                            R.string.meet_topic_format,
                            SessionManager.getInstance().currentUser.displayName + "+" + (member.displayName)
                        )
                        viewModel.startCall(member, topic)
                    }
                }
            }

            MENU_SET_MANAGER -> {
                // Removes the member from the list returned by viewModel.clientMembers before
                // asking the view model to change the member's role.
                val clients = viewModel.clientMembers
                clients.remove(member)
                viewModel.changeMemberRole(member)
            }
        }
        return true
    }

    /**
     * 成员长按事件
     */
    private fun onMemberLongClick(member: BinderUpdate, view: View): Boolean {
        // The current user's own row never opens the menu, but the long press is still consumed.
        if (!member.isMyself) {
            showMemberMenu(view, member)
        }
        return true
    }

    // 更新UI，新成员加入
    override fun onUpdated() {
        concatAdapter.notifyDataSetChanged()
    }

    /**
     * Subscription and error callbacks from the group have no effect on this screen.
     */
    override fun onSubscribed() {
    }

    override fun onError(code: Int, message: String?) {
    }

    /**
     * MENU_GROUP is a group id and the other constants are item ids, so sharing the value 0 with
     * MENU_CHAT_ONE_ON_ONE does not clash; onMemberMenuItemClick switches on item ids only.
     */
    companion object {
        // Team成员点击菜单组
        private const val MENU_GROUP = 0

        // P2P 私密聊天菜单
        private const val MENU_CHAT_ONE_ON_ONE = 0

        // 呼叫菜单
        private const val MENU_CALL = 1

        /**
         * Item id of the role-change entry; choosing it removes the member from the client list
         * and calls changeMemberRole.
         */
        private const val MENU_SET_MANAGER = 2
    }
}
