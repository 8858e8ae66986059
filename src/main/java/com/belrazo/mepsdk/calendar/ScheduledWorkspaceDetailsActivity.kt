/*
 * Shows the details of one scheduled workspace, passed in through the launching Intent: cover,
 * title, workflow info, start date and time, repeat rule, and lists of assignees and viewers.
 * onCreate reads the marshalled UserBinderVO extra, finds the views, gives both member lists one
 * shared click listener, and only then calls viewModel.initialize. The view model's LiveData
 * streams reach the update methods through small forwarding handlers in the companion. App bar
 * scrolling drives the alpha of two cover masks. The activity is registered on EventBus between
 * onCreate and onDestroy and finishes itself when a code 239 event lists the binder it shows.
 */
package com.belrazo.mepsdk.calendar

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.config.AppPlurals
import app.config.ColorRes2
import app.config.FeatureFlags2
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.model.BinderMember
import app.model.Room
import app.model.UserBinder
import app.util.BinderUtil
import app.util.DateTimeUtils
import calendar.ScheduledWorkspaceViewModel
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import event.BusEvent
import app.config.FeatureFlags
import parcel.ParcelUtils
import app.core.AppContext
import base.BaseActivity
import kotlin.math.abs

/**
 * Implements OnOffsetChangedListener itself and registers with the app bar in onCreate, so every
 * collapse or expand step calls onOffsetChanged below.
 */
class ScheduledWorkspaceDetailsActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {
    private var viewModel: ScheduledWorkspaceViewModel? = null
    private var backView: AppCompatImageView? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapseCoverGroup: View? = null
    private var coverView: MXCoverView? = null
    private var toolbarCoverView: MXCoverView? = null
    /**
     * Read once in onCreate; onOffsetChanged uses only its red, green and blue parts and supplies
     * its own alpha.
     */
    private var toolbarColor = 0
    private var expandCoverMask: View? = null
    private var collapseCoverMask: View? = null
    private var assigneesCountView: TextView? = null
    private var viewersCountView: TextView? = null
    private var membersView: RecyclerView? = null
    private var viewersView: RecyclerView? = null
    private var nameView: TextView? = null
    private var infoView: TextView? = null
    private var dateView: TextView? = null
    private var timeView: TextView? = null
    private var rruleView: TextView? = null
    private var rruleLayout: View? = null
    private var assigneesLayout: View? = null
    private var viewersLayout: View? = null

    /**
     * Non-null view of mUserBinder that throws until onCreate has set it, so the adapters,
     * listener and view model setup must all come after that assignment.
     */
    private val userBinder: UserBinder
        private get() = mUserBinder!!

    private var mUserBinder: UserBinder? = null

    /**
     * Observers tied to this activity only receive values once it is started, which is after
     * onCreate has found every view that the update methods dereference with !!.
     */
    private fun observeViewModel() {
        // Null values end the lambda through return@observe, so the update methods never receive
        // null.
        viewModel!!.teamData.observe(this) { data: Room? ->
            onDetailsChanged(this, data ?: return@observe)
        }
        viewModel!!.membersData.observe(this) { data: List<BinderMember>? ->
            onAssigneesChanged(this, data ?: return@observe)
        }
        viewModel!!.allMembersData.observe(this) { data: List<BinderMember>? ->
            onViewersChanged(
                this,
                data ?: return@observe
            )
        }
        // Both this stream and allMembersData write viewersCountView, so the text shows whichever
        // value arrived last.
        viewModel!!.countData.observe(this) { data: Int ->
            onViewerCountChanged(
                this, data
            )
        }
        // The Boolean is passed on but not used; any presence change only makes both lists rebind.
        viewModel!!.presenceStatusData.observe(
            this
        ) { data: Boolean ->
            notifyAdapters(
                this, data
            )
        }
    }

    private var assigneesAdapter: ChatListAdapter? = null
    private var viewersAdapter: ChatListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_scheduled_workspace_details)
        EventBus.getDefault().register(this)
        viewModel = ViewModelProvider(this)[ScheduledWorkspaceViewModel::class.java]
        observeViewModel()
        val extras = intent.extras
        // Reads back the parcelable that createIntent stores under the same "UserBinderVO" key;
        // the cast on the next line throws if the value is null or of another type.
        val v = ParcelUtils.unmarshal<Any>(
            extras?.getParcelable<Parcelable>("UserBinderVO")
        )
        val vo = v as UserBinderVO
        mUserBinder = vo.toUserBinder()

        // set header
        val toolbar = findViewById<Toolbar>(IdRes.scheduled_workspace_details_toolbar)
        // The title is cleared and title display turned off, and home-as-up stays off because
        // backView handles going back.
        toolbar.title = null
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        collapseCoverGroup = findViewById(IdRes.fl_scheduled_workspace_collapse_group)
        backView = findViewById(IdRes.iv_scheduled_workspace_toolbar_back)
        backView!!.setOnClickListener { v2: View? ->
            onBackClicked(
                this,
                v2
            )
        }

        // app bar
        appBarLayout = findViewById(IdRes.abl_scheduled_workspace)
        appBarLayout!!.addOnOffsetChangedListener(this)

        // header
        coverView = findViewById(IdRes.scheduled_workspace_cover)
        expandCoverMask = findViewById(IdRes.v_scheduled_workspace_expand_cover_mask)
        toolbarCoverView = findViewById(IdRes.cover_scheduled_workspace_toolbar)
        collapseCoverMask = findViewById(IdRes.v_scheduled_workspace_collapse_cover_mask)
        toolbarColor = resources.getColor(ColorRes2.toolbar_color)
        // member and viewer list
        assigneesAdapter = ChatListAdapter(this, userBinder)
        viewersAdapter = ChatListAdapter(this, userBinder)
        // One listener serves both lists, so a tap on an assignee and a tap on a viewer follow the
        // same rules.
        val listener: ChatListAdapter.Listener = object : ChatListAdapter.Listener {
            override fun onItemClick(member: BinderMember) {
                // Team entries always open the team profile; every other entry must pass the
                // checks below before a profile opens.
                if (member.isTeamMember) {
                    val teamMember = member.team
                    val vo = viewModel!!.team
                    startActivity(
                        TeamProfileDetailsActivity.createIntent(
                            this@ScheduledWorkspaceDetailsActivity,
                            teamMember, vo, true
                        )
                    )
                } else {
                    // Conversation and relation entries never open anything, and neither does any
                    // entry while the profile_details_enabled flag is off.
                    if (member.isConversation || member.isRelation) {
                        return
                    }
                    if (!FeatureFlags.getInstance().isEnabled(FeatureFlags2.profile_details_enabled)) {
                        return
                    }

                    // don't show the profile details for the owner in inbox
                    if (userBinder.isInbox
                        && member.isOwner
                    ) {
                        return
                    }
                    val vo = viewModel!!.team
                    val intent = ProfileDetailsActivity.createIntentWithBinder(
                        this@ScheduledWorkspaceDetailsActivity,
                        member,
                        vo,
                        true,
                        true
                    )
                    startActivity(intent)
                }
            }

            // Long presses are accepted and ignored.
            override fun onItemLongClick(anchorView: View?, member: BinderMember?) {}
        }
        assigneesAdapter!!.setListener(listener)
        viewersAdapter!!.setListener(listener)
        assigneesCountView = findViewById(IdRes.scw_assignees_count)
        membersView = findViewById(IdRes.scw_assignees_recyclerView)
        membersView?.run {
            layoutManager = FixedLinearLayoutManager(this@ScheduledWorkspaceDetailsActivity)
            isNestedScrollingEnabled = false // member view doesn't need to scroll
            adapter = assigneesAdapter
        }
        viewersCountView = findViewById(IdRes.scw_viewers_count)
        viewersView = findViewById(IdRes.scw_viewers_recyclerView)
        viewersView?.run {
            layoutManager = FixedLinearLayoutManager(this@ScheduledWorkspaceDetailsActivity)
            isNestedScrollingEnabled = false // viewer view doesn't need to scroll
            adapter = viewersAdapter
        }

        nameView = findViewById(IdRes.sc_workspace_name)
        infoView = findViewById(IdRes.sc_workspace_info)
        dateView = findViewById(IdRes.tv_sc_date)
        timeView = findViewById(IdRes.tv_sc_time)
        rruleView = findViewById(IdRes.tv_sc_rrule)
        rruleLayout = findViewById(IdRes.layout_rrule)

        assigneesLayout = findViewById(IdRes.layout_assignees)
        viewersLayout = findViewById(IdRes.layout_viewers)

        // Runs last, after the adapters and views exist, so whatever it publishes has somewhere to
        // go.
        viewModel!!.initialize(this.userBinder)
    }

    /**
     * Unregistering pairs with the register call in onCreate; without it the bus would keep a
     * reference to this activity and keep delivering events to it after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        viewModel!!.dispose()
    }

    /**
     * Both cover views load the same image from the Room, but the start time and repeat rule come
     * from userBinder, not from the Room.
     */
    private fun updateDetails(binder: Room) {
        CoverViewHelper.loadConversationCover(coverView, binder)
        CoverViewHelper.loadConversationCover(toolbarCoverView, binder)
        nameView!!.text = BinderUtil.getChannelDisplayTitle(binder)
        infoView!!.text = getString(StringRes.scheduled_workspace_info_format, binder.lastWorkflow.name)
        val startTime = BinderUtil.getScheduledStartTime(userBinder)
        dateView!!.text = DateTimeUtils.formatShortDate(startTime)
        timeView!!.text = DateUtils.formatDateTime(
            this,
            startTime,
            DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getDateFormatFlags(this)
        )
        // The layout is made visible before parsing, so when no iCal factory exists or the parsed
        // frequency is 0, rruleView keeps whatever text it already had.
        if (userBinder.rrule != null && !userBinder.rrule.isEmpty()) {
            rruleLayout!!.visibility = View.VISIBLE
            val factory = AppContext.getInstance().iCalFactory
            if (factory != null) {
                val parser = factory.parser
                val repeat = parser.parseRepeat(userBinder.rrule)
                // frequency type 0 means no repetition, end type 4 means no end date
                if (repeat != null && repeat.freqType != 0) {
                    val summary = BinderUtil.getRepeatSummary(repeat)
                    val endTime =
                        if (repeat.endType != 4) DateUtils.formatDateTime(
                            this,
                            repeat.endDate.time,
                            DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE
                        ) else getString(
                                StringRes.repeat_forever
                            )
                    // The summary and the end text are joined with a space and a newline, so the
                    // end line is either a date formatted as abbreviated month, day and year, or
                    // the repeat_forever string.
                    val rrule = "$summary \n" + getString(StringRes.repeat_end_format, endTime)
                    rruleView!!.text = rrule
                }
            }
        } else {
            rruleLayout!!.visibility = View.GONE
        }
    }

    /**
     * An empty list only hides the section; the adapter keeps its previous items and the count
     * text is left unchanged.
     */
    private fun updateAssignees(members: List<BinderMember>) {
        val count = members.size
        if (count > 0) {
            assigneesLayout!!.visibility = View.VISIBLE
            assigneesCountView!!.text = AppContext.getPluralString(
                AppPlurals.scheduled_workspace_assignees,
                count,
                count
            )
            assigneesAdapter?.setItems(members)
        } else {
            assigneesLayout!!.visibility = View.GONE
        }
    }

    /**
     * Unlike the list-driven path, this always writes the text, including for a count of 0, and
     * does not change visibility.
     */
    private fun updateViewersCount(count: Int) {
        viewersCountView!!.text = AppContext.getPluralString(AppPlurals.scheduled_workspace_viewers, count, count)
    }

    /**
     * Same rules as updateAssignees, except that the count text is set from the list size and so
     * replaces any value set by updateViewersCount.
     */
    private fun updateViewers(members: List<BinderMember>) {
        val count = members.size
        if (count > 0) {
            viewersLayout!!.visibility = View.VISIBLE
            viewersCountView!!.text = AppContext.getPluralString(
                AppPlurals.scheduled_workspace_viewers,
                count,
                count
            )
            viewersAdapter?.setItems(members)
        } else {
            viewersLayout!!.visibility = View.GONE
        }
    }

    /**
     * i runs from 0 when the bar is fully expanded to minus totalScrollRange when it is fully
     * collapsed, so absOffset is how far the bar has collapsed.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
        val totalScrollRange: Int = appBarLayout.totalScrollRange
        val absOffset = abs(i)
        // With a range of 200 and i = -50 this gives 0.25 and alpha 63; at i = -200 it gives 1.0
        // and alpha 255. A range of 0 gives NaN, which toInt turns into alpha 0.
        val scrollRange = absOffset.toFloat() / totalScrollRange
        val alpha = (255 * scrollRange).toInt()
        Log.v(TAG, "scroll={}, alpha={}", scrollRange, alpha)
        val expandColor = Color.argb(
            alpha,
            Color.red(
                toolbarColor
            ),
            Color.green(
                toolbarColor
            ),
            Color.blue(toolbarColor)
        )
        // The collapse alpha falls as the bar nears full collapse: with a range of 200 it is 255
        // for any offset up to about 72, 40 at offset 180, and 0 at offset 200.
        val collapseColor = Color.argb(
            kotlin.math.min(kotlin.math.max(totalScrollRange - absOffset, 0) * 2, 255),
            Color.red(
                toolbarColor
            ),
            Color.green(
                toolbarColor
            ),
            Color.blue(toolbarColor)
        )

        // appear logic
        if (absOffset <= totalScrollRange / 2) {
            // With a range of 200 the collapsed group stays hidden up to offset 100; beyond that
            // it is shown and its mask gets collapseColor.
            collapseCoverGroup!!.visibility = View.INVISIBLE
        } else {
            collapseCoverGroup!!.visibility = View.VISIBLE
            collapseCoverMask!!.setBackgroundColor(collapseColor)
        }
        // The expand mask is updated on every callback, whichever half of the range the offset is
        // in.
        expandCoverMask!!.setBackgroundColor(expandColor)
    }

    /**
     * Closes this screen when an event with code 239 lists the shown user binder.
     *
     * @param event bus event carrying the updated user binders.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        if (event.code == 239) {
            var updatedBinder: UserBinder? = null
            // The payload is cast without a check; a null payload skips the search, and a binder
            // matches only when both its key and its id equal the shown binder's.
            val binders = event.data as MutableList<UserBinder>?
            if (binders != null) {
                for (binder in binders) {
                    // find the binder shown here.
                    if (binder.key == mUserBinder!!.key && binder.id == mUserBinder!!.id
                    ) {
                        updatedBinder = binder
                        break
                    }
                }
            }

            if (updatedBinder != null) {
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "ScheduledWorkspaceDetailsActivity"

        // ----------------
        // factory method
        // ----------------
        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder): Intent {
            // pass the user binder to the details screen
            val intent = Intent(context, ScheduledWorkspaceDetailsActivity::class.java)
            // The binder is copied into a UserBinderVO and marshalled, and onCreate reads it back
            // under the same key, so the two key strings must stay equal.
            val vo = UserBinderVO()
            vo.copyFrom(userBinder)
            val parcelable = ParcelUtils.marshal(vo)
            intent.putExtra("UserBinderVO", parcelable)
            return intent
        }

        // ----------------
        // event handlers
        // ----------------
        private fun onDetailsChanged(activity: ScheduledWorkspaceDetailsActivity, binder: Room) {
            // The companion handlers take the activity as an explicit argument and only forward
            // the value to the matching instance method.
            activity.updateDetails(binder)
        }

        private fun onAssigneesChanged(
            activity: ScheduledWorkspaceDetailsActivity,
            binderMembers: List<BinderMember>
        ) {
            activity.updateAssignees(binderMembers)
        }

        private fun onViewersChanged(
            activity: ScheduledWorkspaceDetailsActivity,
            binderMembers: List<BinderMember>
        ) {
            activity.updateViewers(binderMembers)
        }

        private fun onViewerCountChanged(
            activity: ScheduledWorkspaceDetailsActivity,
            integer: Int
        ) {
            activity.updateViewersCount(integer)
        }

        /**
         * The online flag is not used; both adapters are told that all their data changed, so
         * every visible row rebinds.
         */
        private fun notifyAdapters(activity: ScheduledWorkspaceDetailsActivity, online: Boolean) {
            if (activity.viewersAdapter != null) {
                activity.viewersAdapter!!.notifyDataSetChanged()
            }
            if (activity.assigneesAdapter != null) {
                activity.assigneesAdapter!!.notifyDataSetChanged()
            }
        }

        /**
         * The clicked view is not used; any click on the back icon closes the screen.
         */
        private fun onBackClicked(activity: ScheduledWorkspaceDetailsActivity, v: View?) {
            activity.finish()
        }
    }
}
