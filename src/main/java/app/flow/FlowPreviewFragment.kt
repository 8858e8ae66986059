/*
 * Shows the last step of creating a flow: a preview of the workflow steps and project header,
 * optionally beside an info tab, with a Create action in the toolbar.
 * FeatureFlags.useCombinedPreview() picks the layout: either the preview tab is added straight
 * into a container, or it and FlowInfoFragment sit in a ViewPager2 tied to the activity's
 * TabLayout. The host fragment and its nested fragments all read the same activity-scoped
 * CreateFlowViewModel, so members, template and binder data set earlier in the activity reach the
 * preview. Create runs checks and asks the view model to create, and that view model's LiveData
 * then drives the menu's progress view, the error dialogs, or opening the new binder and closing
 * the activity.
 */
package app.flow

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.model.BinderMember
import app.model.Participant
import app.model.UserBinder
import app.model.WorkflowStep
import app.config.AppServices
import app.config.ColorRes
import app.config.FeatureFlags
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.meet.ResultCallback
import app.links.JalviMexViewModel
import app.workspace.ProjectHeaderViewHelper
import app.conversation.BaseStepFragment
import app.util.UserCapUtil
import app.util.ViewModelFactory
import base.BaseFragment
import app.core.AppContext
import bus.EventHub
import event.BusEvent
import parcel.ParcelUtils
import theme.ThemeColors
import dialog.AlertDialogBuilder

class FlowPreviewFragment : BaseFragment() {
    /**
     * Activity-scoped, so it is the same instance the nested preview fragments look up; set in
     * onViewCreated before any observer or menu action can use it.
     */
    private lateinit var viewModel: CreateFlowViewModel
    /**
     * Holds the attendee list built in onViewCreated; performCreate reads its count for the
     * user-limit check.
     */
    private lateinit var membersCountViewModel: JalviMexViewModel
    /**
     * The Create menu item; null until onCreateOptionsMenu runs, so status and enable updates
     * before then do nothing.
     */
    private var createItem: MenuItem? = null
    /**
     * Assigned in both layout branches of onViewCreated; performCreate and handleResult reach the
     * step list through it.
     */
    private lateinit var combinedPreviewTab: CombinedPreviewTab

    companion object {
        /**
         * With a null template the fragment gets no arguments at all; otherwise a UserBinderVO
         * copy of the template is wrapped under the key "UserBinderVO" and later handed on to the
         * preview tab and its step list.
         */
        fun createFragment(template: UserBinder?): Fragment {
            val fragment: Fragment = FlowPreviewFragment()
            if (template != null) {
                val binder = UserBinderVO().apply { copyFrom(template) }
                val args = Bundle().also {
                    it.putParcelable("UserBinderVO", ParcelUtils.wrap(binder))
                }
                fragment.arguments = args
            }
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must match the branch taken in onViewCreated, which looks for either
        // preview_container or view_pager inside it.
        val view = if (FeatureFlags.useCombinedPreview()) {
            inflater.inflate(LayoutRes.flow_preview_combined, container, false)
        } else {
            inflater.inflate(LayoutRes.flow_preview_tabs, container, false)
        }
        this.rootView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // Shared with the activity and the nested fragments, so it keeps the data collected on
        // earlier screens.
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        membersCountViewModel = ViewModelProvider(
            requireActivity(),
            ViewModelFactory.getOrCreate(AppContext.getInstance().application)
        )[JalviMexViewModel::class.java]

        // The attendee list is every value of the members map followed by any invitees; for
        // example 3 assigned members and 2 invitees give 5 attendees for the limit check.
        val users = ArrayList<Participant>()
        for ((_, participant) in viewModel.members) {
            users.add(participant)
        }
        val invitees = viewModel.invitees
        if (invitees != null) {
            users.addAll(invitees)
        }
        membersCountViewModel.updateAttendees(users, null)

        if (FeatureFlags.useCombinedPreview()) {
            // Looking up the tag first means a recreated view reuses the tab the child manager
            // restored instead of adding a second one.
            val fragment = childFragmentManager.findFragmentByTag("preview_tab")
            if (fragment == null) {
                combinedPreviewTab = CombinedPreviewTab()
                combinedPreviewTab.arguments = arguments
                childFragmentManager.beginTransaction()
                    .add(IdRes.preview_container, combinedPreviewTab, "preview_tab")
                    .commit()
            } else {
                combinedPreviewTab = fragment as CombinedPreviewTab
            }
        } else {
            val pager = view.findViewById<ViewPager2>(IdRes.view_pager)
            val fragments = ArrayList<Fragment>()
            // On recreation the pager restores its own tab under the adapter tag, so that instance is reused.
            combinedPreviewTab = childFragmentManager.findFragmentByTag("f0") as? CombinedPreviewTab
                ?: CombinedPreviewTab().also { it.arguments = arguments }
            // Insertion order fixes the tab positions: 0 is the preview and 1 is the info page,
            // matching onConfigureTab.
            fragments.add(combinedPreviewTab)
            fragments.add(FlowInfoFragment())
            pager.adapter = PreviewPagerAdapter(fragments, this)
            var layout: TabLayout? = requireActivity().findViewById(IdRes.tab_layout)
            if (layout == null) {
                // The tab bar is lazily inflated from a stub in the hosting activity
                layout = requireActivity().findViewById<ViewStub>(IdRes.tab_layout_stub).inflate() as? TabLayout
            }
            // With no tab layout the pager still works but shows no tab titles.
            if (layout != null) {
                layout.visibility = View.VISIBLE
                layout.setSelectedTabIndicatorColor(ThemeColors.getColor(layout, ColorRes.tab_indicator_color))
                TabLayoutMediator(layout, pager) { tab, position ->
                    onConfigureTab(tab, position)
                }.attach()
            }
        }

        // Observers are tied to the view lifecycle, so results arriving after the view is
        // destroyed are not delivered.
        viewModel.createdBinderId.observe(viewLifecycleOwner) { onWorkspaceReady(it) }
        viewModel.createError.observe(viewLifecycleOwner) { handleResult(it) }
        viewModel.createStatus.observe(viewLifecycleOwner) { onStatusChanged(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items other contributors added, leaving only Create; group 2 and id
        // 1001 are what onOptionsItemSelected matches.
        menu.clear()
        val item = menu.add(2, 1001, 0, StringRes.Create)
        createItem = item
        if (item != null) {
            val button = MenuButton(requireContext())
            button.text = getString(StringRes.Create)
            // A custom action view takes the taps itself, so the button needs its own listener;
            // onOptionsItemSelected only sees taps once the action view is removed.
            button.setOnClickListener { performCreate() }
            item.actionView = button
        }
        createItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Only the action view is enabled; after a failure clears it, this call has no effect.
        setCreateEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != 2) {
            return super.onOptionsItemSelected(item)
        }
        // Reached when the item has no action view, for example after FAILED set it to null and
        // the item shows as plain text.
        if (item.itemId == 1001) {
            performCreate()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onWorkspaceReady(conversationId: String?) {
        // Opens the created binder by its id, then shares the same shutdown path used for a
        // template switch.
        AppServices.openBinder(conversationId, 0L, null)
        onWorkspaceCreated()
    }

    private fun onStatusChanged(status: FlowState?) {
        when (status) {
            // Swapping in the progress layout replaces the Create button, so it cannot be tapped
            // again while creation is committing.
            FlowState.COMMITTING -> createItem?.setActionView(LayoutRes.menu_progress)
            FlowState.SWITCHING_TEMPLATE -> {
                // Posts event 237 before the shutdown steps, so it goes out ahead of the sticky
                // 235 event and the activity finishing.
                EventHub.getDefault().post(BusEvent(this, 237))
                onWorkspaceCreated()
            }
            // Removing the action view turns Create back into a plain menu item, which
            // onOptionsItemSelected handles for a retry.
            FlowState.FAILED -> createItem?.actionView = null
            else -> {}
        }
    }

    private fun onWorkspaceCreated() {
        Log.d("FlowPreviewFragment", "onWorkspaceCreateSuccess: ")
        // Posted as sticky so a subscriber that registers after this activity finishes still gets
        // the latest event of this type.
        EventHub.getDefault().postSticky(BusEvent(this, 235))
        requireActivity().finish()
    }

    /**
     * The same entry point serves the toolbar button, the plain menu item and the Retry button in
     * the error dialog.
     */
    private fun performCreate() {
        if (viewModel.isBinderSecured) {
            // For a secured binder nothing is created here; the step list is asked to validate its
            // steps instead.
            combinedPreviewTab.previewTab.validateSteps()
        } else {
            val attendeesNum = membersCountViewModel.attendeeCount()
            Log.d("FlowPreviewFragment", "performCreate: attendeesNum=$attendeesNum")
            // A true result means the count is over the limit, and creation stops here.
            if (UserCapUtil.checkBoardUsersNumLimit(requireContext(), attendeesNum, StringRes.attendees_limit_message)) {
                Log.w("FlowPreviewFragment", "performCreate: exceed max limit: $attendeesNum")
                return
            }
            viewModel.createFlowConversation()
        }
    }

    /**
     * A null error is ignored; each non-null code is handled in one branch.
     */
    private fun handleResult(error: APIError?) {
        error?.let {
            when (it.code) {
                // Codes 403 and 404 send the user back to step validation in the preview, the same
                // call a secured binder makes.
                403,
                404 -> {
                    combinedPreviewTab.previewTab.validateSteps()
                }
                120 -> {
                    UserCapUtil.showLimitAlert(requireContext())
                }
                else -> {
                    val builder = AlertDialogBuilder(requireContext())
                    // Only the dialog text depends on the code: 3000 gets the denied wording and
                    // every other unlisted code the generic failure wording, with Retry running
                    // performCreate again and repeating its checks.
                    if (it.code == 3000) {
                        builder.setTitle(StringRes.creation_denied_title)
                            .setMessage(StringRes.creation_denied_message)
                    } else {
                        builder.setTitle(StringRes.creation_failed_title)
                            .setMessage(StringRes.creation_failed_message)
                    }
                    builder.setNegativeButton(StringRes.cancel, null)
                        .setPositiveButton(StringRes.retry) { _, _ ->
                            performCreate()
                        }
                        .show()
                }
            }
        }
    }

    private fun setCreateEnabled(enabled: Boolean) {
        Log.d("FlowPreviewFragment", "updateCreateMenu: enabled=$enabled")
        // Only the action view's enabled state changes; the menu item stays enabled either way.
        if (createItem != null && createItem!!.actionView != null) {
            createItem!!.actionView!!.isEnabled = enabled
        }
    }

    /**
     * Callback for TabLayoutMediator to configure tab titles
     */
    private fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Positions other than 0 and 1 keep their default empty title.
        when (position) {
            0 -> tab.text = getString(StringRes.preview_tab_title)
            1 -> tab.text = getString(StringRes.info_tab_title)
        }
    }

    /**
     * Adapter for the preview pager
     */
    internal class PreviewPagerAdapter(
        private val fragments: List<Fragment>,
        fragment: Fragment
    ) : FragmentStateAdapter(fragment) {

        /**
         * The pager serves the instances it was given rather than building new ones, so the count
         * equals that list's size.
         */
        override fun getItemCount(): Int = fragments.size

        override fun createFragment(position: Int): Fragment = fragments[position]
    }

    /**
     * Combined preview tab that merges PreviewStepFragment and project header
     */
    class CombinedPreviewTab : BaseFragment() {
        /**
         * Set in onViewCreated from the child fragment manager; the host reaches it to validate
         * steps, so that call needs this tab's view to have been created.
         */
        lateinit var previewTab: PreviewStepFragment
        private var projectHeader: ProjectHeaderViewHelper? = null
        private lateinit var viewModel: CreateFlowViewModel

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val binding = inflater.inflate(LayoutRes.combined_preview_tab, container, false)
            this.rootView = binding
            return binding
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The tag lives in this fragment's own child manager, separate from the host's one
            // that uses the same tag name.
            var previewFragment = childFragmentManager.findFragmentByTag("preview_tab")
            if (previewFragment == null) {
                previewFragment = PreviewStepFragment()
                previewFragment.arguments = arguments
                val previewArgs = previewFragment.arguments
                // The preview flag is written into the arguments passed on from the host, so the
                // step list starts in preview mode.
                previewArgs?.putBoolean("in_preview_mode", true)
                childFragmentManager.beginTransaction()
                    .add(IdRes.preview_container, previewFragment, "preview_tab")
                    .commit()
            }
            previewTab = previewFragment as PreviewStepFragment

            viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]

            // 初始化 ProjectHeaderViewHelper
            val headerView = view.findViewById<ViewGroup>(IdRes.project_header_layout)
            val header = ProjectHeaderViewHelper(requireActivity(), headerView)
            projectHeader = header
            header.setCoverVisible(true)

            // When binder data is present, banner and cover are each taken from that binder if it
            // has one, otherwise from the template; without binder data both come from the
            // template, and a null template leaves both unset.
            if (viewModel.isBinderDataPresent) {
                val binder = viewModel.binderObject

                if (binder != null && binder.hasBanner()) {
                    projectHeader?.showBanner(binder)
                } else {
                    val template = viewModel.binder
                    if (template != null) {
                        projectHeader?.loadBanner(template)
                    }
                }

                if (binder != null && binder.hasCover()) {
                    projectHeader?.loadCover(binder)
                } else {
                    val template = viewModel.binder
                    if (template != null) {
                        projectHeader?.loadCoverFromTemplate(template)
                    }
                }
            } else {
                val template = viewModel.binder
                if (template != null) {
                    projectHeader?.loadBanner(template)
                    projectHeader?.loadCoverFromTemplate(template)
                }
            }

            // Title and subtitle are set from the view model whichever source supplied the images.
            header.setTitle(viewModel.topic)
            header.setSubtitle(viewModel.workflowKey)

            val membersViewModel = ViewModelProvider(
                requireActivity(),
                ViewModelFactory.getOrCreate(AppContext.getInstance().application)
            )[JalviMexViewModel::class.java]

            membersViewModel.fetchAllUsers(object : ResultCallback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>?) {
                    // Non-Participant values in the result map are dropped; a null result keeps
                    // members null.
                    val members = result?.values
                        ?.filterIsInstance<Participant>()
                    Log.d("FlowPreviewFragment", "fetchAllUsers: members=$members")
                    var allMembers: List<Participant>? = members
                    if (viewModel.isBinderDataPresent) {
                        val items = viewModel.binderObject!!.allUsers
                            .filter {
                                // A binder user is kept only when no fetched participant has the
                                // same userId, so the union holds no repeated users; with fetched
                                // ids [a, b] and binder users [b, c], the list becomes [a, b, c].
                                members == null || it.userId !in members.map { participant -> participant.userId }
                            }

                        // Keeps the fetched participants first, then adds the remaining binder
                        // users. If the fetch returned no map, only the binder users are listed.
                        allMembers = members?.union(items)?.toList() ?: items
                    }
                    // Users already in the view model's members map are passed as selected, so the
                    // header can mark those already assigned.
                    projectHeader?.updateMembers(allMembers ?: listOf(),
                        selectedUserIds = viewModel.members.values.map { it.userId })
                }

                override fun onError(errorCode: Int, message: String?) {
                    // On failure only a log is written and the header's member list is left
                    // untouched.
                    Log.e("FlowPreviewFragment", "fetchAllUsers: errorCode=$errorCode, message=$message")
                }
            })
        }


        override fun onDestroyView() {
            // The helper is released before the view goes away and is not rebuilt until the next
            // onViewCreated.
            projectHeader?.release()
            super.onDestroyView()
        }
    }

    /**
     * Step list shown in preview mode
     */
    class PreviewStepFragment : BaseStepFragment() {
        private lateinit var viewModel: CreateFlowViewModel
        /**
         * Adding users is turned off in this preview step list.
         */
        override fun canAddUsers(): Boolean = false

        override val inPreviewMode: Boolean = true

        override fun onReset() {
            // No-op in preview mode
        }

        override fun prepareArgs(step: WorkflowStep, args: Bundle?) {
            if (args != null) {
                // Marks the step arguments with preview type 101 when a Bundle is given; with null
                // args nothing is stored, though the map is still built.
                args.putInt("workflow_preview_type", 101)
            }
            // Build assigned roles map from the view model's members
            val assigned = LinkedHashMap<String, UserObjectVO>()
            // A LinkedHashMap keeps the members' iteration order, and each value is copied into a
            // UserObjectVO under its role key so it can be parcelled.
            viewModel.members.forEach { (key, value) ->
                val vo = UserObjectVO()
                vo.copyFrom(value)
                assigned[key] = vo
            }
            args?.putParcelable("workflow_assigned_roles", ParcelUtils.wrap(assigned))
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The view model is looked up only after the base class's onViewCreated returns, so
            // the step hooks that read it rely on running after that.
            viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        }

        /**
         * Each assignee gives at most one participant: the first member, in map order, whose key
         * is a prefix of the assignee's id. For example id "role2_x" matches key "role2";
         * assignees with an empty or null id, or with no matching key, add nothing.
         */
        override fun getStepParticipants(step: WorkflowStep): List<Participant> {
            val participants: MutableList<Participant> = ArrayList()
            for (assignable in step.assignees) {
                val assignedId = assignable.id
                for ((key, value) in viewModel.members) {
                    if (!TextUtils.isEmpty(assignedId) && assignedId!!.startsWith(key)) {
                        participants.add(value)
                        break
                    }
                }
            }
            return participants
        }
    }
}
