/*
 * Shows and edits meeting-request availability: weekly hours, special-day exceptions, the time
 * zone, an optional buffer duration, and rows for connected Google and Outlook calendars. All of
 * it is read from and written to an AvailabilityViewModel scoped to the host activity, so editor
 * fragments opened on top of this one share the same state. After each edit, refreshSaveState
 * enables the Save action view based on viewModel.canSave(). The weekChanged, specialHoursChanged
 * and sync observers redraw their sections. Saving calls viewModel.save(), and actionState then
 * drives the toolbar and finishes the activity once the save is committed.
 */
package app.availability

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import accounts.GoogleCalendarAccount
import accounts.OutlookCalendarAccount
import app.util.DateFormatUtils
import base.BaseFragment
import calendar.TimeZoneInfo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.talmelor.central.auth.AuthProvider
import com.belrazo.binder.ui.R
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.calendar.TimeZoneActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import app.data.Resource
import app.util.StringUtils

class MeetRequestAvailabilityFragment : BaseFragment() {
    /**
     * Obtained from requireActivity() in onCreate, so it is the same instance that the week,
     * special-day and calendar editor fragments use.
     */
    private lateinit var viewModel: AvailabilityViewModel

    /**
     * Null until onCreateOptionsMenu runs, so setSaveEnabled does nothing before the menu exists.
     */
    private var saveMenuItem: MenuItem? = null

    private lateinit var weekRecyclerView: RecyclerView
    private lateinit var weekAdapter: WeekAdapter

    private lateinit var specialHoursRecyclerView: RecyclerView
    private lateinit var specialHoursAdapter: SpecialHoursAdapter

    private lateinit var timezoneTextView: TextView;

    private lateinit var bufferTimeSwitch: MaterialSwitch

    private lateinit var durationTextView: TextView

    private lateinit var durationGroup: Group

    private lateinit var calendarLayout: ViewGroup

    private var googleAccountView: View? = null
    private var outlookAccountView: View? = null

    /**
     * Keeps the last buffer length while the switch is off, so turning it back on restores it.
     * Example: duration 30, switch off stores 30 and sets 0; switch on sets 30 again. If the
     * screen opened with duration 0, turning the switch on sets 15.
     */
    private var durationMinutes = 15L;

    /**
     * Toggles the MenuButton set as the item's action view, since that button handles taps rather
     * than the menu item.
     */
    private fun setSaveEnabled(enable: Boolean) {
        saveMenuItem?.actionView?.isEnabled = enable
    }

    private fun refreshSaveState() {
        setSaveEnabled(viewModel.canSave())
    }

    /**
     * Registered in a property initializer so registration happens while the fragment is being
     * constructed, before it is started, as the Activity Result API requires.
     */
    private val timeZoneLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onTimeZoneResult(it)
    }

    /**
     * Parses both strings with viewModel.dateFormat. A null or empty end, or an end equal to the
     * start, gives one date with its year. Otherwise, within one year the start shows only month
     * and day and the end adds the year; across years both show the year.
     */
    fun formatDateRange(startDate: String, endDate: String?): String {
        val startCalendar = viewModel.dateFormat.parse(startDate)
        val flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL
        return if (endDate.isNullOrEmpty() || startDate == endDate) {
            DateUtils.formatDateTime(requireContext(), startCalendar.time, flags or DateUtils.FORMAT_SHOW_YEAR)
        } else {
            val endCalendar = viewModel.dateFormat.parse(endDate)
            val time1: String
            val time2: String
            // The start year is only shown when the range crosses into another year
            if (!DateFormatUtils.isSameYear(startCalendar.time, endCalendar.time)) {
                time1 = DateUtils.formatDateTime(requireContext(), startCalendar.time, flags or DateUtils.FORMAT_SHOW_YEAR)
                time2 = DateUtils.formatDateTime(requireContext(), endCalendar.time, flags or DateUtils.FORMAT_SHOW_YEAR)
            } else {
                time1 = DateUtils.formatDateTime(requireContext(), startCalendar.time, flags)
                time2 = DateUtils.formatDateTime(requireContext(), endCalendar.time, flags or DateUtils.FORMAT_SHOW_YEAR)
            }
            String.format("%s - %s", time1, time2)
        }
    }

    companion object {
        private const val TAG = "MeetRequestAvailabilityFragment"

        /**
         * The arguments bundle is empty; all state comes from the shared view model.
         */
        fun newInstance(): Fragment {
            val args = Bundle()
            val fragment = MeetRequestAvailabilityFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * The emitted value is ignored; any emission redraws the whole week list.
     */
    private fun onWeekChanged(integer: Int?) {
        refreshSaveState()

        weekAdapter.notifyDataSetChanged()
    }

    private fun onSpecialHoursChanged(integer: Int?) {
        refreshSaveState()

        specialHoursAdapter.notifyDataSetChanged()

    }

    /**
     * Only RESULT_OK is handled. The chosen zone arrives as the Serializable extra "data". Save
     * state is refreshed even when no data came back.
     */
    private fun onTimeZoneResult(result: ActivityResult) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result)
        if (result.resultCode == Activity.RESULT_OK) {
            if (result.data != null) {
                val data = result.data!!.extras
                val tz = data!!.getSerializable("data") as TimeZoneInfo?
                viewModel.setTimeZone(tz)

                refreshTimezoneText()
            }

            refreshSaveState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(AvailabilityViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_meet_request_availability, container, false)
    }

    /**
     * The view model is loaded before the views below read duration and timeZone from it. Each
     * section is wired to its editor or observer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)

        viewModel.load()

        viewModel.weekChanged.observe(viewLifecycleOwner, ::onWeekChanged)
        viewModel.specialHoursChanged.observe(viewLifecycleOwner, ::onSpecialHoursChanged)

        weekRecyclerView = view.findViewById(R.id.recyclerview_week)
        weekRecyclerView.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        weekAdapter = WeekAdapter()
        weekRecyclerView.setAdapter(weekAdapter)

        view.findViewById<View>(R.id.edit).setOnClickListener(::openWeekEditor)

        view.findViewById<View>(R.id.add_calendar).setOnClickListener(::openAddCalendar)

        view.findViewById<View>(R.id.timezone).setOnClickListener(::openTimeZonePicker)
        timezoneTextView = view.findViewById(R.id.tv_timezone)
        refreshTimezoneText()

        specialHoursRecyclerView = view.findViewById<RecyclerView>(R.id.recyclerview_special_hours)
        specialHoursRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        specialHoursAdapter = SpecialHoursAdapter()
        specialHoursRecyclerView.adapter = specialHoursAdapter
        view.findViewById<View>(R.id.add_special_hour)
            .setOnClickListener(::openSpecialHoursEditor)

        bufferTimeSwitch = view.findViewById(R.id.switch_buffer_time)
        durationTextView = view.findViewById(R.id.tv_duration)
        durationGroup = view.findViewById(R.id.mr_duration_group)
        // The switch state comes from duration > 0, and it is set before the listener is attached
        // at 222, so this first assignment does not call onBufferSwitchChanged and write a
        // duration back.
        bufferTimeSwitch.isChecked = viewModel.duration > 0L
        durationGroup.visibility = if (bufferTimeSwitch.isChecked) View.VISIBLE else View.GONE

        bufferTimeSwitch.setOnCheckedChangeListener(::onBufferSwitchChanged)
        durationTextView.setOnClickListener(::onDurationClicked)

        refreshDurationText()

        viewModel.actionState.observe(viewLifecycleOwner, ::onSaveStateChanged)

        calendarLayout = view.findViewById(R.id.calendar_layout)
        // Both sync streams refresh the account rows on COMPLETED. The parent checks in the
        // refresh methods keep a row from being added twice when both streams fire.
        viewModel.syncState.observe(viewLifecycleOwner, ::onSyncStateObserved)
        viewModel.syncCompleted.observe(viewLifecycleOwner, ::onCalendarSyncCompleted)

        refreshGoogleAccount()
        refreshOutlookAccount()
    }

    /**
     * Clearing first stops items from doubling when the menu is rebuilt, as invalidateOptionsMenu
     * does after a failed save. Save is given a fresh MenuButton, and its enabled state is set at
     * once from the view model.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menu.clear()
        menuInflater.inflate(R.menu.meet_request_availability, menu)

        saveMenuItem = menu.findItem(R.id.save)
        val saveItem = saveMenuItem
        if (saveItem != null) {
            val button = MenuButton(requireContext())
            button.text = getString(R.string.Save)
            button.setOnClickListener {
                onSaveClicked(it)
            }
            saveItem.actionView = button
        }

        refreshSaveState()

        super.onCreateOptionsMenu(menu, menuInflater)
    }

    /**
     * COMMITTING swaps the Save button for a loading layout. COMMITTED closes the host activity.
     * FAILED rebuilds the menu, which restores the Save button. Other states, including null, are
     * ignored.
     */
    private fun onSaveStateChanged(actionState: CommitStatus?) {
        when (actionState) {
            CommitStatus.COMMITTING -> {
                saveMenuItem?.setActionView(R.layout.action_save_loading)
            }

            CommitStatus.COMMITTED -> {
                requireActivity().finish()
            }

            CommitStatus.FAILED -> {
                getHostActivity()?.invalidateOptionsMenu()
            }

            else -> {}
        }
    }

    /**
     * Any status other than COMPLETED, including a null resource, is only logged.
     */
    private fun onSyncStateObserved(resource: Resource<*>?) {
        when (resource?.status) {
            Resource.Status.COMPLETED -> {
                refreshGoogleAccount()
                refreshOutlookAccount()
            }

            else -> {
                Log.w(TAG, "observe: unknown state!")
            }
        }
    }

    private fun onCalendarSyncCompleted(resource: Resource<*>?) {
        if (resource?.status == Resource.Status.COMPLETED) {
            refreshGoogleAccount()
            refreshOutlookAccount()
        }
    }

    private fun onSaveClicked(view: View) {
        saveAvailability()
    }

    private fun onDurationClicked(view: View) {
        showDurationDialog()
    }

    /**
     * The current duration is saved into durationMinutes before being zeroed, and the view model
     * receives either that value or 0. The duration text and Save state then follow the new value.
     */
    private fun onBufferSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            durationMinutes = viewModel.duration
        }

        durationGroup.visibility = if (isChecked) View.VISIBLE else View.GONE
        viewModel.setDuration(if (isChecked) durationMinutes else 0)

        refreshDurationText()

        refreshSaveState()
    }

    private fun saveAvailability() {
        viewModel.save()
    }

    /**
     * Shows viewModel.duration, so it reads 0 while the buffer is switched off, though the group
     * is hidden then.
     */
    private fun refreshDurationText() {
        durationTextView.setText(
            getString(
                R.string.meet_request_availability_buffer_time_minutes, viewModel.duration
            )
        )
    }

    /**
     * The watcher is added after create() because it needs the dialog's button. The prefilled
     * value is set before the watcher exists, so it is neither clamped nor used to gate OK until
     * the user edits it.
     */
    private fun showDurationDialog() {
        val layoutInflater = requireActivity().layoutInflater

        val dialogView = layoutInflater.inflate(R.layout.dialog_number_input, null)
        val editText = dialogView.findViewById<TextInputEditText>(R.id.text_input_edit_text)
        editText.setText(viewModel.duration.toString())
        val dialog =
            MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.SCHEDULING_DURATION)
                .setView(dialogView).setPositiveButton(getString(R.string.OK)) { dialogInterface: DialogInterface, i: Int ->
                    onDurationConfirmed(
                        editText, dialogInterface, i
                    )
                }.create()

        editText.addTextChangedListener(DurationWatcher(dialog, editText))

        dialog.show()
    }

    /**
     * Empty text or 0 becomes 1, and anything else is used as typed. Examples: "" gives 1, "0"
     * gives 1, "45" gives 45. The 180 ceiling comes only from DurationWatcher having already
     * rewritten the field.
     */
    private fun onDurationConfirmed(
        editText: TextInputEditText,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        val duration: Long
        if (TextUtils.isEmpty(editText.text) || editText.text.toString().toLong() == 0L) {
            duration = 1
        } else {
            duration = editText.text.toString().toLong()
        }

        viewModel.setDuration(duration)

        refreshDurationText()

        refreshSaveState()
    }

    /**
     * Looks up the title and time-list views once per recycled row.
     */
    inner class WeekViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val timesLayout: LinearLayout

        init {
            titleView = itemView.findViewById<TextView>(R.id.tv_title)
            timesLayout = itemView.findViewById<LinearLayout>(R.id.layout_times)
        }
    }

    inner class WeekAdapter : RecyclerView.Adapter<WeekViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekViewHolder {
            val itemView =
                LayoutInflater.from(requireContext()).inflate(R.layout.week_item, parent, false)

            return WeekViewHolder(itemView)
        }

        /**
         * dayOfWeek 0 to 6 maps Sunday to Saturday, and any other value shows Sunday. The time
         * list is cleared first because holders are reused and old rows would pile up. A closed
         * day or one with no slots shows a single "Closed" row.
         */
        override fun onBindViewHolder(holder: WeekViewHolder, position: Int) {
            val weekday = viewModel.weekDays[position]
            val stringRes = when (weekday.dayOfWeek) {
                0 -> R.string.Sunday
                1 -> R.string.Monday
                2 -> R.string.Tuesday
                3 -> R.string.Wednesday
                4 -> R.string.Thursday
                5 -> R.string.Friday
                6 -> R.string.Saturday
                else -> R.string.Sunday
            }
            holder.titleView.setText(getString(stringRes))

            holder.timesLayout.removeAllViews()
            if (weekday.slots.isNullOrEmpty()
                || weekday.isClosed
            ) {
                addTimeRange(holder.timesLayout, null)
            } else {
                for (slot in weekday.slots!!) {
                    addTimeRange(holder.timesLayout, slot)
                }
            }
        }

        override fun getItemCount(): Int {
            return viewModel.weekDays.size
        }

        /**
         * A null slot shows the closed label. Otherwise the slot's start and end are formatted as
         * "start - end".
         */
        private fun addTimeRange(layout: LinearLayout, slot: TimeSlot?) {
            val timeView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_meet_request_edit_time_range, null)
            val textView = timeView.findViewById<TextView>(R.id.tv_time)
            if (slot == null) {
                textView.setText(getString(R.string.OPTIONS_CLOSED))
            } else {
                val text = String.format(
                    "%s - %s",
                    TimeFormatUtils.formatTimeSlot(slot.start),
                    TimeFormatUtils.formatTimeSlot(slot.end)
                )
                textView.setText(text)
            }

            layout.addView(timeView)
        }
    }

    /**
     * Reads viewModel.specialDays directly, so each position is an index into that list, and it
     * must be notified after that list changes.
     */
    inner class SpecialHoursAdapter :
        RecyclerView.Adapter<SpecialHoursViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SpecialHoursViewHolder {
            val itemView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_meet_request_special_hours, parent, false)
            return SpecialHoursViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: SpecialHoursViewHolder, position: Int) {
            holder.bind(viewModel.specialDays[position])
        }

        override fun getItemCount(): Int {
            return viewModel.specialDays.size
        }
    }

    inner class SpecialHoursViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById<TextView>(R.id.tv_title)
        private val infoView: TextView = itemView.findViewById<TextView>(R.id.tv_info)
        private val closeView: ImageView = itemView.findViewById<ImageView>(R.id.iv_close)

        /**
         * A closed day or one without slots shows "Closed"; otherwise each slot is formatted as
         * "start - end" and joined with ", ". The listeners are set again on every bind so they
         * capture the day now shown in this row.
         */
        fun bind(info: RoutingSpecialDay) {
            titleView.setText(formatDateRange(info.startDate, info.endDate))
            if (info.slots.isNullOrEmpty() || info.isClosed) {
                infoView.setText(getString(R.string.OPTIONS_CLOSED))
            } else {
                val sb = mutableListOf<String>()
                for (slot in info.slots!!) {
                    sb.add(
                        String.format(
                            "%s - %s",
                            TimeFormatUtils.formatTimeSlot(slot.start),
                            TimeFormatUtils.formatTimeSlot(slot.end)
                        )
                    )
                }

                infoView.text = StringUtils.join(sb, ", ")
            }

            closeView.setOnClickListener {
                onDeleteClicked(info, it)
            }

            itemView.setOnClickListener {
                onEditClicked(info, it)
            }
        }

        /**
         * The day is removed straight from the view model's list rather than through a view-model
         * call, so this method must redraw the adapter and refresh the Save state itself.
         */
        private fun onDeleteClicked(info: RoutingSpecialDay, v: View) {
            viewModel.specialDays.remove(info)
            specialHoursAdapter.notifyDataSetChanged()

            refreshSaveState()
        }

        /**
         * Stores the day being edited in the shared view model, then opens AvailabilityFragment.
         * openSpecialHoursEditor opens the same fragment after storing null instead.
         */
        private fun onEditClicked(info: RoutingSpecialDay, view: View) {
            viewModel.setEditingSpecialDay(info)
            parentFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    AvailabilityFragment.newInstance(),
                    AvailabilityFragment.tag
                )
                .addToBackStack(null).commit()
        }
    }

    /**
     * add rather than replace keeps this fragment under the editor, and the back stack entry lets
     * Back return to it.
     */
    private fun openWeekEditor(view: View) {
        parentFragmentManager.beginTransaction().add(
            R.id.fragment_container,
            AvailabilityEditFragment.newInstance(),
            AvailabilityEditFragment.tag
        ).addToBackStack(null).commit()
    }

    private fun openAddCalendar(view: View) {
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container, ScheduleFragment.newInstance(), "AddCalendarFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * The chosen zone comes back through timeZoneLauncher to onTimeZoneResult.
     */
    private fun openTimeZonePicker(view: View) {
        val intent = Intent(getHostActivity(), TimeZoneActivity::class.java)

        timeZoneLauncher.launch(intent)
    }

    private fun openSpecialHoursEditor(view: View) {
        viewModel.setEditingSpecialDay(null)
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, AvailabilityFragment.newInstance(), AvailabilityFragment.tag)
            .addToBackStack(null).commit()
    }

    /**
     * A null zone leaves whatever text the view already shows.
     */
    private fun refreshTimezoneText() {
        val tz = viewModel.timeZone
        if (tz != null) {
            timezoneTextView.setText(tz.name)
        }
    }

    /**
     * Inflates one row lazily and keeps it for reuse. It is attached only when the account is
     * available and the row has no parent yet, and detached but kept when the account is not
     * available. Title, name and click handler are set only while attaching, so an attached row is
     * left as it is.
     */
    private fun refreshGoogleAccount() {
        Log.d(TAG, "refreshGoogleAccount: ")

        val available = GoogleCalendarAccount.instance.isAvailable()
        if (available) {
            if (googleAccountView == null) {
                googleAccountView =
                    layoutInflater.inflate(R.layout.meet_request_calendar_item, calendarLayout, false)
            }
            if (googleAccountView?.parent == null) {
                val itemView = googleAccountView
                if (itemView != null) {
                    val titleView = itemView.findViewById<TextView>(R.id.tv_title)
                    val infoView = itemView.findViewById<TextView>(R.id.info)
                    val logoView = itemView.findViewById<ImageView>(R.id.logo)

                    titleView.setText(R.string.Google)
                    // With no account, the info line is blank.
                    val account = viewModel.getAccount(AuthProvider.GOOGLE)
                    val info = account?.name ?: ""
                    infoView.text = info
                    logoView.setImageResource(R.drawable.ic_avatar_google)

                    itemView.setOnClickListener {
                        openGoogleDisconnect(it)
                    }

                    calendarLayout.addView(itemView)
                }
            }
        } else if (googleAccountView?.parent != null) {
            calendarLayout.removeView(googleAccountView)
        }
    }

    /**
     * Opens CalendarSettingsFragment with the Google type key and the current Google account from
     * the view model.
     */
    private fun openGoogleDisconnect(it: View) {
        parentFragmentManager.beginTransaction().add(
            R.id.fragment_container, CalendarSettingsFragment.newInstance(
                "calendar_type_google",
                viewModel.getAccount(AuthProvider.GOOGLE)
            ),
            "DisconnectCalendarFragment"
        )
            .addToBackStack(null)
            .commit()
    }

    /**
     * Same flow as refreshGoogleAccount, with its own cached row for the Outlook account.
     */
    private fun refreshOutlookAccount() {
        Log.d(TAG, "refreshOutlookAccount: ")

        val available = OutlookCalendarAccount.instance.isAvailable()
        if (available) {
            if (outlookAccountView == null) {
                outlookAccountView =
                    layoutInflater.inflate(R.layout.meet_request_calendar_item, calendarLayout, false)
            }
            if (outlookAccountView?.parent == null) {
                val itemView = outlookAccountView
                if (itemView != null) {
                    val titleView = itemView.findViewById<TextView>(R.id.tv_title)
                    val infoView = itemView.findViewById<TextView>(R.id.info)
                    val logoView = itemView.findViewById<ImageView>(R.id.logo)

                    titleView.setText(R.string.OUTLOOK)
                    val account = viewModel.getAccount(AuthProvider.OUTLOOK)
                    val info = account?.name ?: ""
                    infoView.text = info
                    logoView.setImageResource(R.drawable.ic_avatar_outlook)

                    itemView.setOnClickListener {
                        openOutlookDisconnect(it)
                    }

                    calendarLayout.addView(itemView)
                }
            }
        } else if (outlookAccountView?.parent != null) {
            calendarLayout.removeView(outlookAccountView)
        }
    }

    /**
     * Opens CalendarSettingsFragment with the Outlook type key and the current Outlook account,
     * under the same tag as the Google case.
     */
    private fun openOutlookDisconnect(it: View) {
        parentFragmentManager.beginTransaction().add(
            R.id.fragment_container, CalendarSettingsFragment.newInstance(
                "calendar_type_outlook",
                viewModel.getAccount(AuthProvider.OUTLOOK)
            ),
            "DisconnectCalendarFragment"
        )
            .addToBackStack(null)
            .commit()
    }
}
