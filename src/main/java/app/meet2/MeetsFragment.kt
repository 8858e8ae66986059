/*
 * Shows a project's meets as one scrolling list: a calendar row, the meets of the picked day and
 * an empty-state row, joined by a ConcatAdapter. Two activity-scoped view models drive it:
 * MeetListViewModel publishes the month's meets and the highlighted days as Resource LiveData, and
 * ProjectViewModel supplies the open project and starts calls. The observers redraw the list and
 * the picker's marked days, and a completed create or update triggers a reload. Tapping a meet
 * fetches its reply flow and remembers the meet; success opens the flow, and failure opens the
 * meet editor for the remembered meet. The add button opens a popup to meet now or schedule,
 * handled by a client-delegate listener when one is set and by ProjectViewModel otherwise.
 */
package app.meet2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import app.chat.ChatBinderRef
import app.config.AppServices
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.conversation.ChatView
import app.core.AppContext
import app.data.Resource
import app.dateformat.DateUtil
import app.links.setMarginsOrKeep
import app.meet.PresenceApi
import app.meet.SessionManager
import app.model.BinderMember
import app.model.Room
import app.model.UserBinder
import theme.ThemeColors
import app.util.BinderUtil
import app.workspace.ProjectViewModel
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.freemium.meets.DatePickerView
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.calendar.CalendarItems
import com.belrazo.mepsdk.calendar.CallNowFragment
import com.belrazo.mepsdk.impl.MEPClientDelegateImpl
import livechat.MepChat
import java.util.Calendar
import parcel.ParcelUtils
import zoom.ZoomLink

class MeetsFragment : BaseFragment(), View.OnClickListener {
   private var themeContext: ContextThemeWrapper? = null

   /**
    * Before onCreateView sets the themed wrapper, callers get the host context. After that, every
    * use of context, including the adapters' LayoutInflater.from(context), inflates with the
    * theme.
    */
   override fun getContext(): Context? {
      return this.themeContext ?: super.getContext()
   }

   private lateinit var meetListView: RecyclerView
   private lateinit var calendarAdapter: MeetsFragment.CalendarAdapter
   private lateinit var meetsAdapter: MeetsAdapter
   private lateinit var emptyAdapter: MeetsFragment.EmptyAdapter
   private lateinit var concatAdapter: ConcatAdapter

   private lateinit var viewModel: MeetListViewModel
   private lateinit var projectViewModel: ProjectViewModel
   private lateinit var itemHelper: ChatItem
   private lateinit var addBtn: Button
   private var detailsMeet: UserBinder? = null

   override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {
      // The theme id comes from ThemeColors for the host context, and the cloned inflater makes
      // the fragment's own views take that theme too.
      themeContext = ContextThemeWrapper(super.getContext(), ThemeColors.instance()
         .themeResId(super.getContext()))
      return inflater.cloneInContext(themeContext)
         .inflate(LayoutRes.fragment_meets, container, false)
   }

   /**
    * Sends the picker back to today on the local "action_reset_today" broadcast. It does nothing
    * while the calendar row has not been bound yet.
    */
   private val dayResetReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
         calendarAdapter.datePickerHolder?.resetPicker()
      }
   }

   override fun onDestroy() {
      LocalBroadcastManager.getInstance(requireContext())
         .unregisterReceiver(dayResetReceiver)
      // replyFlow lives in the activity-scoped view model, so resetting it to IDLE stops a
      // finished result from being delivered again to the next observer and reopening a flow or
      // editor.
      viewModel.replyFlow.setValue(Resource(Resource.Status.IDLE))
      super.onDestroy()
   }

   // "Meet now" reports to this tab while it is on screen.
   override fun onStart() {
      super.onStart()
      projectViewModel.attachView(chatView)
   }

   /**
    * Detaching before super.onStop mirrors onStart, so ProjectViewModel stops calling into
    * chatView while the tab is not visible.
    */
   override fun onStop() {
      projectViewModel.detachView()
      super.onStop()
   }

   // "Meet now" reports here: loading and errors on this tab, the meet on its own screens.
   private val chatView = object : ChatView {
      override fun showProgress() = this@MeetsFragment.showProgress()
      override fun hideProgress() = this@MeetsFragment.hideProgress()
      override fun hideLoading() = this@MeetsFragment.hideLoading()
      // Connecting and call loading both use the fragment's single loading indicator.
      override fun showConnecting() = showLoading()
      override fun showCallLoading() = showLoading()
      override fun showError() = Toast.makeText(requireContext(), StringRes.call_failed_message, Toast.LENGTH_SHORT).show()

      // The started meet opens in the live meet screen.
      override fun onMeetCreated(url: String?) = BinderNavigator.startCall(requireActivity(), LiveMeetManager.getInstance().sessionKey, null)
      // A peer member also leads to the live meet screen; the session key always comes from
      // LiveMeetManager, not from a URL.
      override fun showPeerMember(peerMember: BinderMember?) = onMeetCreated(null)

      // The project's members (but the user) are offered as invitees on the call-now screen.
      override fun showMembers(members: List<BinderMember>?, binderObject: Room?) {
         // For example, three members of whom one is the user give two UserObjectVO copies under
         // "invitees"; a null list gives an empty list.
         val invitees = members.orEmpty().filter { !it.isMyself }.map { UserObjectVO().apply { copyFrom(it) } }
         ActivityNavigator.openInStack(requireContext(), MXStackActivity::class.java,
            CallNowFragment::class.java, bundleOf("invitees" to ParcelUtils.wrapList(invitees)))
      }
      override fun showMembersList(members: List<BinderMember>?) = showMembers(members, null)

      // The tab shows nothing for the chat's other events.
      override fun showCallEnded() {}
      override fun refreshMembers() {}
      override fun showMeetOpened() {}
      override fun onBinderLoaded() {}
      override fun setCallButtonVisible(visibility: Boolean) {}
      override fun showCallView() {}
      override fun onCallStarted() {}
      override fun showPaymentRequired() {}
      override fun showPresence(status: PresenceApi.PresenceStatus?) {}
      override fun showPresenceLoading() {}
      override fun hideCallView() {}
      override fun showMemberChanged() {}
      override fun refreshMeetState() {}
      override fun showCallStateChanged() {}
      override fun showWarning() {}
      override fun showChatEnded() {}
   }

   override fun onResume() {
      // The flag is set elsewhere in the view model; clearing it after one refresh means later
      // resumes do not reload again until it changes.
      if (viewModel.isMeetStatusChanged) {
         viewModel.refreshMonthlyMeetList()
         viewModel.isMeetStatusChanged = false
      }
      super.onResume()
   }

   override fun onViewCreated(
      view: View, savedInstanceState: Bundle?
   ) {
      super.onViewCreated(view, savedInstanceState)
      // Both view models are scoped to the activity, so this tab shares their state with the
      // activity's other screens.
      projectViewModel = ViewModelProvider(requireActivity())[ProjectViewModel::class.java]
      viewModel = ViewModelProvider(requireActivity())[MeetListViewModel::class.java]

      // ChatItem handles the entry buttons that onClick routes to it.
      itemHelper = ChatItem(requireContext(), viewModel)
      // The tab acts for the open project (an empty room when there is none).
      viewModel.initialize(projectViewModel.getBoard() ?: Room(""))

      val intent = IntentFilter("action_reset_today")
      LocalBroadcastManager.getInstance(requireContext())
         .registerReceiver(dayResetReceiver, intent)

      meetListView = view.findViewById(IdRes.meet_list)
      // This must run before the observers below, since they use calendarAdapter, meetsAdapter and
      // emptyAdapter.
      setupRecyclerViews()

      addBtn = view.findViewById(IdRes.btn_add_meet)
      // The meet label is formatted into the add_format string for the button text.
      addBtn.text = getString(StringRes.add_format, getString(StringRes.meet_label))
      addBtn.setOnClickListener(this)
      updateAddBtnVisibility()

      // Highlighted meets only mark days on the picker; the list below is left as it is.
      viewModel.highlightedMeets.observe(viewLifecycleOwner) {
         when (it.status) {
            Resource.Status.REQUESTING -> showLoading()
            Resource.Status.COMPLETED -> {
               hideLoading()
               val meets = it.data ?: emptyList()
               calendarAdapter.datePickerHolder?.setMeets(meets)
            }

            Resource.Status.FAILED -> hideLoading()
            else -> {}
         }
      }

      // The month's meets feed both the list, which is filtered to the picked day, and the
      // picker's marked days.
      viewModel.monthlyMeets.observe(viewLifecycleOwner) {
         when (it.status) {
            Resource.Status.REQUESTING -> showLoading()
            Resource.Status.COMPLETED -> {
               hideLoading()
               val meets = it.data ?: emptyList()
               Log.d(TAG, "meetListObserver: all meets=$meets")
               showMeetList(meets)

               calendarAdapter.datePickerHolder?.setMeets(meets)
            }

            Resource.Status.FAILED -> hideLoading()
            else -> {}
         }
      }

      // After a create completes, both the month list and the highlighted days reload. The
      // highlighted days use the month the picker last reported, or the current month if none was
      // reported.
      viewModel.createdMeets.observe(viewLifecycleOwner) {
         if (it.status == Resource.Status.COMPLETED) {
            viewModel.refreshMonthlyMeetList()
            val calendar = viewModel.currentMonthCalendar ?: Calendar.getInstance()
            viewModel.refreshMonthlyHighlightedMeets(calendar)
         }
      }

      // An update reloads the same two lists as a create.
      viewModel.updatedMeets.observe(viewLifecycleOwner) {
         if (it.status == Resource.Status.COMPLETED) {
            viewModel.refreshMonthlyMeetList()
            val calendar = viewModel.currentMonthCalendar ?: Calendar.getInstance()
            viewModel.refreshMonthlyHighlightedMeets(calendar)
         }
      }

      // A listing change reloads only the month list, not the highlighted days.
      viewModel.listedMeets.observe(viewLifecycleOwner) {
         if (it.status == Resource.Status.COMPLETED) {
            viewModel.refreshMonthlyMeetList()
         }
      }

      viewModel.replyFlow.observe(viewLifecycleOwner) {
         when (it.status) {
            Resource.Status.REQUESTING -> showLoading()
            Resource.Status.COMPLETED -> {
               hideLoading()
               val flow = it.data!!
               // This is true only when the flow's item is in meetsAdapter.items, which
               // showMeetList fills with the meets BinderUtil.canRestartMeet accepts. The flag
               // then marks the flow as a restart.
               val isRestart = meetsAdapter.items.firstOrNull { meet ->
                  meet == flow.item
               } != null
               BinderNavigator.openFlow(
                  requireActivity(), flow, bundleOf("start_meet_is_restart_flag" to isRestart)
               )
            }

            Resource.Status.FAILED -> {
               hideLoading()
               // A meet that no flow holds opens in the meet editor (a Zoom meet's with the linked Zoom token).
               // A repeating meet's occurrence opens its series' entry, so an edit keeps the series' start.
               detailsMeet?.let {
                  BinderNavigator.editMeet(requireActivity(), if (it.isRecurringMeet) it.duplicate() else it,
                     bundleOf("client_token" to ZoomLink.clientToken()))
               }
               // Cleared so a later failure, without a new tap, opens no editor.
               detailsMeet = null
            }
            else -> {}
         }
      }

      // Member changes and the end of a session can change the in-meet and binder-valid state
      // behind the add button.
      viewModel.members.observe(viewLifecycleOwner) {
         updateAddBtnVisibility()
      }
      viewModel.sessionEnded.observe(viewLifecycleOwner) {
         updateAddBtnVisibility()
      }

      // The banner is attached only when the view model has meetActions.
      viewModel.meetActions?.attachBanner(AutoCompleteBanner(requireContext()))

      // Loads the first month list. Highlighted days load once the picker reports a month or a
      // meet is created or updated.
      viewModel.refreshMonthlyMeetList()
   }

   /**
    * The adapter order fixes the row order: the calendar row first, then the meets, then the empty
    * row last.
    */
   private fun setupRecyclerViews() {
      meetListView.layoutManager = LinearLayoutManager(requireContext())

      calendarAdapter = CalendarAdapter()
      meetsAdapter = MeetsAdapter(requireContext(), this)
      emptyAdapter = EmptyAdapter()

      val adapters = arrayOf<RecyclerView.Adapter<*>>(
         calendarAdapter,
         meetsAdapter,
         emptyAdapter
      )
      concatAdapter = ConcatAdapter(*adapters)

      meetListView.adapter = concatAdapter
   }

   /**
    * Always shows one row and keeps its last bound holder, so the fragment can reach the picker.
    * datePickerHolder is null until the first bind.
    */
   inner class CalendarAdapter : RecyclerView.Adapter<CalendarAdapter.DatePickerHolder>() {
      private var currentHolder: DatePickerHolder? = null

      val datePickerHolder: DatePickerHolder?
         get() = currentHolder

      override fun onCreateViewHolder(
         parent: ViewGroup, viewType: Int
      ): DatePickerHolder {
         val view = LayoutInflater.from(context)
            .inflate(LayoutRes.item_meets_calendar, parent, false)
         return DatePickerHolder(view)
      }

      override fun getItemCount() = 1

      override fun onBindViewHolder(
         holder: DatePickerHolder, position: Int
      ) {
         // If the row is rebound, the newest holder replaces the old one.
         currentHolder = holder

      }

      inner class DatePickerHolder(itemView: View) :
         RecyclerView.ViewHolder(itemView) {
         private val datePicker: DatePickerView = itemView.findViewById(IdRes.date_picker)

         val selectedTimeMillis: Long
            get() {
               return datePicker.calendar.timeInMillis
            }

         val isExpanded: Boolean
            get() = datePicker.isCalendarVisible

         init {
            // The picker gets the child fragment manager, so any fragments it shows belong to this
            // fragment.
            datePicker.attachFragmentManager(childFragmentManager)

            datePicker.mListener = (object : DatePickerView.DatePickerListener {
               // Stores the new day and reloads the month list; showMeetList then filters that
               // list to the stored day.
               override fun onDateChanged() {
                  viewModel.selectedDate = datePicker.calendar
                  viewModel.refreshMonthlyMeetList()
               }

               // Records the first day of the shown month, which the create and update observers
               // reuse, and loads that month's highlighted days.
               override fun onCalendarSelected(firstDayOfMonth: Calendar) {
                  viewModel.currentMonthCalendar = firstDayOfMonth
                  viewModel.refreshMonthlyHighlightedMeets(firstDayOfMonth)
               }

               override fun onVisibilityChanged(visible: Boolean) {
                  // Rebinding the empty row lets its icon margin follow the picker's expanded
                  // state.
                  emptyAdapter.notifyItemChanged(0)
               }
            })
         }

         /**
          * Keeps one Calendar per day, the first meet's, from startCalendar. For example, meets on
          * the 5th, the 5th and the 9th give two marked days. An empty list clears all marks.
          */
         fun setMeets(meets: List<UserBinder>) {
            val uniqueDays = mutableListOf<Calendar>()

            for (meet in meets) {
               val calendar = startCalendar(meet)
               val isExisted = uniqueDays.any { DateUtil.isSameDay(calendar, it) }
               if (!isExisted) {
                  uniqueDays.add(calendar)
               }
            }
            datePicker.setMeetDays(uniqueDays)
         }

         fun resetPicker() {
            datePicker.resetToToday()
         }
      }
   }

   /**
    * Each entry appears only if its capability allows it, so with neither capability the popup is
    * empty.
    */
   private fun showCallOptionMenu(anchorView: View) {
      val popup = PopupMenu(requireContext(), anchorView)
      val menu: Menu = popup.menu
      val appCtx = AppContext.instance()
      val capability = appCtx.capabilityState

      if (capability.canMeetNow()) {
         menu.add(MENU_GROUP, MENU_ID_NOW, Menu.NONE, StringRes.meet_now)
      }
      if (capability.canScheduleMeet()) {
         menu.add(MENU_GROUP, MENU_ID_SCHEDULE, Menu.NONE, StringRes.schedule_meet)
      }
      // "Meet now" goes to the delegate's meetingListener when one is set. Otherwise a non-zero
      // rsvpStatus, or lacking call-now capability, starts an audio call. For example, rsvpStatus
      // 0 with canCallNow true opens the call-now screen instead. The rsvpStatus comes from the
      // session's current binder, else the project, else 0. "Schedule" goes to chatSelectListener,
      // or to preScheduleMeet if no listener is set.
      val listener = PopupMenu.OnMenuItemClickListener { item ->
         if (item.itemId == MENU_ID_NOW) {
            (AppServices.clientDelegate() as MEPClientDelegateImpl).meetingListener?.apply {
               Log.i(TAG, "showCallOptionMenu: didTapMeetNow")

               // With no open project, an empty UserBinder is wrapped so the listener still gets a
               // chat.
               val chatRef = ChatBinderRef(projectViewModel.getProject() ?: UserBinder())
               start(MepChat(chatRef), null)
               return@OnMenuItemClickListener false
            } ?: if (((SessionManager.instance().getCurrentBinder() ?: projectViewModel.getProject())?.rsvpStatus ?: 0) != 0
               || !AppContext.instance().capabilityState.canCallNow()
            ) {
               projectViewModel.startAudioCall(false)
            } else {
               projectViewModel.navigateToCallNow()
            }
         } else if (item.itemId == MENU_ID_SCHEDULE) {
            (AppServices.clientDelegate() as MEPClientDelegateImpl).chatSelectListener?.apply {
               com.belrazo.util.Log.i("Chat_Activity", "showCallOptionMenu: didTapScheduleMeet")
               val chatRef = ChatBinderRef(projectViewModel.getProject() ?: UserBinder())
               launch(null, MepChat(chatRef))
               return@OnMenuItemClickListener false
            } ?: projectViewModel.preScheduleMeet()
         }
         true
      }
      popup.setOnMenuItemClickListener(listener)
      popup.show()
   }

   private fun showMeetDetails(binder: UserBinder?) {
      // A tap without a UserBinder tag is ignored. Otherwise the meet is remembered for the
      // replyFlow failure path.
      binder ?: return
      Log.d(TAG, "showMeetDetails: ")
      detailsMeet = binder
      viewModel.fetchReplyFlow(binder)
   }

   private fun showMeetList(allInMonth: List<UserBinder>) {
      // Uses the picker's selected day, or the current time while the calendar row is unbound.
      val meetsOfDay = allInMonth.filter {
         val time = calendarAdapter.datePickerHolder?.selectedTimeMillis
            ?: System.currentTimeMillis()
         isOnDay(it, time)
      }
      Log.d(TAG, "showMeetList: meetsOfDay=$meetsOfDay")

      meetsAdapter.items.clear()
      // Keeps the meets that may be restarted. Each meet is checked against every meet of the day
      // that shares its meetSessionKey, so two entries with one key are each checked with that
      // pair.
      meetsAdapter.items.addAll(
         meetsOfDay.filter { meet ->
            val allMeets = meetsOfDay.filter { it.meetSessionKey == meet.meetSessionKey }
            BinderUtil.canRestartMeet(meet, allMeets)
         }.toMutableList()
      )

      // The sorted day list is what is displayed. Submitting null when the day is empty clears the
      // list.
      meetsAdapter.differ.submitList(
         if (meetsOfDay.isNotEmpty()) meetsOfDay.sortedWith(MeetsAdapter.ASCENDING_ORDER) else null
      )
      // The empty row appears when the meets adapter reports no items.
      emptyAdapter.setVisible(isMeetListEmpty())
   }

   private fun isMeetListEmpty(): Boolean {
      return meetsAdapter.itemCount == 0
   }

   /**
    * Has zero or one row, set by setVisible.
    */
   inner class EmptyAdapter :
      RecyclerView.Adapter<EmptyAdapter.EmptyViewHolder>() {
      private var emptyFlag = 0

      override fun onCreateViewHolder(
         parent: ViewGroup, viewType: Int
      ): EmptyViewHolder {
         val view = LayoutInflater.from(context)
            .inflate(LayoutRes.item_meets_empty, parent, false)
         return EmptyViewHolder(view)
      }

      fun setVisible(visible: Boolean) {
         emptyFlag = if (visible) 1 else 0
         // The count switches between 0 and 1, so the whole adapter is refreshed.
         notifyDataSetChanged()
      }

      override fun getItemCount(): Int {
         return emptyFlag
      }

      override fun onBindViewHolder(
         holder: EmptyViewHolder, position: Int
      ) {
         holder.updateIconMargin()
      }

      inner class EmptyViewHolder(itemView: View) :
         RecyclerView.ViewHolder(itemView) {
         private val icon: ImageView = itemView.findViewById(IdRes.empty_icon)
         private val defaultTopMarginDp = 116f
         private val expandedTopMarginDp = 44f

         /**
          * Moves the icon up while the calendar is expanded and down while it is collapsed,
          * converting dp to pixels first.
          */
         fun updateIconMargin() {
            if (calendarAdapter.datePickerHolder?.isExpanded == true) {
               // Top Margin=44dp
               val top = ActivityNavigator.dpToPx(requireContext(), expandedTopMarginDp)
               icon.setMarginsOrKeep(top = top)
            } else {
               // Top Margin=116dp
               val top = ActivityNavigator.dpToPx(requireContext(), defaultTopMarginDp)
               icon.setMarginsOrKeep(top = top)
            }
         }
      }
   }

   /**
    * MeetsAdapter is given this fragment as its listener, and each view's tag carries the object
    * it stands for. A missing or wrong-typed tag becomes null through the as? casts.
    */
   override fun onClick(v: View?) {
      val id = v?.id
      if (id == IdRes.entry_primary_action || id == IdRes.entry_secondary_action || id == IdRes.entry_tertiary_action
         || id == IdRes.btn_join || id == IdRes.btn_accept || id == IdRes.btn_decline) {
         // All join, accept, decline and action buttons share one entry handler in ChatItem.
         itemHelper.onEntryClick(v?.tag as? CalendarItems.Entry)
      } else if (id == IdRes.meet_item_view) {
         showMeetDetails(v?.tag as? UserBinder)
      } else if (id == IdRes.meet_item_action) {
         // Nothing to do for this view
      } else if (id == IdRes.btn_add_meet) {
         showCallOptionMenu(v!!)
      } else {
         Log.w(TAG, "onClick: ")
      }
   }

   private fun updateAddBtnVisibility() {
      val isActive = !BinderUtil.isConversationRestricted(projectViewModel.getBoard())
      Log.d(TAG, "updateAddBtnVisibility: isActive=$isActive")

      // Shown only while not in a meet and the conversation is not restricted; the button is
      // enabled only when the binder is valid.
      if (!viewModel.isInMeet && isActive) {
         addBtn.visibility = View.VISIBLE
         addBtn.isEnabled = viewModel.isBinderValid
      } else {
         addBtn.visibility = View.GONE
      }
   }

   /**
    * The menu ids only need to differ from each other; the group number is a separate value.
    */
   companion object {
      private const val MENU_GROUP = 1
      private const val MENU_ID_NOW = 1
      private const val MENU_ID_SCHEDULE = 0

      private const val TAG = "MeetsFragment"
   }
}
