/*
 * Lets the user edit one special-day availability: a start and end date, a switch that marks the
 * day closed, and up to four time slots shown in a RecyclerView. State is shared through an
 * activity-scoped AvailabilityViewModel: onViewCreated seeds the dates and slots from
 * viewModel.editingAvailability, or from the current time when it is null. Every change (switch,
 * date picker, time picker, add, delete) refreshes the adapter and calls updateAddState.
 * updateAddState enables the add text and the Save menu button. Saving checks slot errors, writes
 * a RoutingSpecialDay through the view model, sets saveStatus to 1 and pops the back stack.
 */
package app.availability

import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import color.ColorUtils2
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.core.AppContext
import dialog.AlertDialogBuilder
import datepicker.DueDatePicker
import app.util.TimeSetProxy
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AvailabilityFragment : BaseFragment() {

    companion object {
        private val TAG = AvailabilityFragment::class.java.simpleName

        val tag: String get() = TAG

        /**
         * Creates the fragment with an empty arguments bundle, because the screen reads all of its
         * input from the shared view model.
         */
        fun newInstance(): Fragment = AvailabilityFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Scoped to the activity, so this instance is the one other fragments of the same activity
     * see, including editingAvailability and saveStatus.
     */
    private lateinit var viewModel: AvailabilityViewModel
    /**
     * Stays null until the options menu is built, so setSaveEnabled does nothing before then.
     */
    private var saveMenuItem: MenuItem? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AvailabilityAdapter
    private lateinit var materialSwitch: MaterialSwitch

    /**
     * The single list that the adapter shows, the pickers edit in place and the add and delete
     * actions change. The list object itself, not a copy, goes into each RoutingSpecialDay built
     * here.
     */
    val timeSlots: MutableList<TimeSlot> = ArrayList()
    /**
     * Midnight of the chosen start day once a date is edited or picked. For a new availability it
     * starts at the current time of day until the user picks a date.
     */
    var startMillis = 0L
        private set
    var endMillis = 0L
        private set
    private lateinit var startText: TextView
    private lateinit var endText: TextView
    private lateinit var hoursLayout: View
    private lateinit var addText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[AvailabilityViewModel::class.java]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items left by the activity so only the save item of this screen shows.
        menu.clear()
        inflater.inflate(MenuRes.menu_routing_save, menu)
        saveMenuItem = menu.findItem(IdRes.menu_save)
        // Replaces the item's view with a MenuButton, so the click runs onSaveClicked and
        // setSaveEnabled can toggle the button's isEnabled.
        saveMenuItem?.let { item ->
            val save = MenuButton(requireContext()).apply {
                text = getString(StringRes.Save)
                setOnClickListener {
                    onSaveClicked()
                }
            }
            item.actionView = save
        }
        // Syncs the Save button as soon as it exists. This needs addText to be bound, which holds
        // because setHasOptionsMenu is only called in onViewCreated after the view is inflated.
        updateAddState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutRes.routing_availability, container, false)
        rootView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        startText = view.findViewById(IdRes.tv_starts)
        endText = view.findViewById(IdRes.tv_ends)
        hoursLayout = view.findViewById(IdRes.layout_hours)
        materialSwitch = view.findViewById(IdRes.switch_unavailable)
        // Checked means closed, which hides the hours. Turning the switch off while no slots exist
        // seeds one slot from createTimeSlot, so an open day always shows at least one row.
        materialSwitch.setOnCheckedChangeListener { _, isChecked ->
            hoursLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
            if (timeSlots.isEmpty() && !isChecked) {
                val newSlot = viewModel.createTimeSlot()
                timeSlots.add(newSlot)
                adapter.notifyDataSetChanged()
            }
            updateAddState()
        }
        recyclerView = view.findViewById(IdRes.recyclerview_hours)
        recyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        adapter = AvailabilityAdapter()
        recyclerView.adapter = adapter

        view.findViewById<View>(IdRes.date_start_layout).setOnClickListener {
            showDatePicker(true)
        }

        view.findViewById<View>(IdRes.date_end_layout).setOnClickListener {
            showDatePicker(false)
        }

        addText = view.findViewById(IdRes.tv_add)
        addText.setOnClickListener {
            // The view model gets the list itself. A null result means no slot was accepted, and
            // it is only logged.
            val added = viewModel.addTimeSlot(timeSlots)
            if (added != null) {
                adapter.notifyDataSetChanged()
            } else {
                Log.w(TAG, "Invalid Time")
            }
            updateAddState()
        }

        // Edit mode: a null or empty end date falls back to the start date, and both days are cut
        // to midnight so the date pickers and the stored values line up.
        viewModel.editingAvailability?.let { availability ->
            val startDate = viewModel.dateFormat.parse(availability.startDate)
            val endDate = if (availability.endDate.isNullOrEmpty()) {
                startDate
            } else {
                viewModel.dateFormat.parse(availability.endDate)
            }
            val calendar = Calendar.getInstance()
            // startDate must parse here. A null parse result throws at this !!.
            calendar.time = startDate!!
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            startMillis = calendar.timeInMillis
            calendar.time = endDate!!
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            endMillis = calendar.timeInMillis

            // Copy editing time slots
            availability.slots?.let { slots ->
                timeSlots.addAll(slots.map {
                    it.clone()
                })
                adapter.notifyDataSetChanged()
            }
            // Setting the switch runs its listener, which applies the hours visibility and, for an
            // open day with no copied slots, adds a default slot.
            materialSwitch.isChecked = availability.isClosed
        } ?: run {
            // New availability: start and end both begin at the current moment and are not
            // truncated to midnight.
            val calendar = Calendar.getInstance()
            startMillis = calendar.timeInMillis
            endMillis = startMillis
        }
        updateDateLabels()
    }

    private fun updateDateLabels() {
        // Both labels use the same abbreviated date-with-year format, so start and end read alike.
        startText.text = DateUtils.formatDateTime(
            requireContext(),
            startMillis,
            DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_YEAR or
                    DateUtils.FORMAT_ABBREV_ALL
        )

        endText.text = DateUtils.formatDateTime(
            requireContext(),
            endMillis,
            DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_YEAR or
                    DateUtils.FORMAT_ABBREV_ALL
        )
    }

    /**
     * start selects which bound is edited. The earliest allowed start is now, and the earliest
     * allowed end is the current start. Only the end picker gets a Clear label on its neutral
     * button, with no listener attached.
     */
    private fun showDatePicker(start: Boolean) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = if (start) startMillis else endMillis
        val min = Calendar.getInstance()
        min.timeInMillis = if (start) System.currentTimeMillis() else startMillis
        DueDatePicker.Builder(requireContext())
            .setMode(1)
            .setAccentColor(ColorUtils2.getColor(requireContext(), ColorRes.colorAccent, 0))
            .setPositiveButton(getString(StringRes.OK).uppercase(Locale.getDefault()), null)
            .setNegativeButton(getString(StringRes.Cancel).uppercase(Locale.getDefault()), null)
            .setMinDate(min)
            .setSelectedDate(calendar)
            .setTitle(AppContext.getString(StringRes.Select_Date))
            .setNeutralButton(if (start) null else {
                AppContext.getString(StringRes.Clear).uppercase(Locale.getDefault())
            }, null)
            .setOnDateSetListener { year, month, day, ok ->
                if (ok) {
                    // set(year, month, day) keeps the previous time of day, so the fields below
                    // reset it to midnight.
                    calendar.set(year, month, day)
                    if (start) {
                        calendar[Calendar.HOUR_OF_DAY] = 0
                        calendar[Calendar.MINUTE] = 0
                        calendar[Calendar.SECOND] = 0
                        calendar[Calendar.MILLISECOND] = 0
                        startMillis = calendar.timeInMillis

                        // Keeps end at or after start. For example, moving the start to day 10
                        // while the end is day 8 also moves the end to day 10.
                        if (startMillis > endMillis) {
                            endMillis = startMillis
                        }
                    } else {
                        calendar[Calendar.HOUR_OF_DAY] = 0
                        calendar[Calendar.MINUTE] = 0
                        calendar[Calendar.SECOND] = 0
                        calendar[Calendar.MILLISECOND] = 0
                        endMillis = calendar.timeInMillis
                    }
                }
                // Runs even when ok is false, so the labels, buttons and rows refresh after a
                // cancel too.
                updateDateLabels()
                updateAddState()
                adapter.notifyDataSetChanged()
            }.show()
    }

    private fun showTimePickerFor(
        position: Int,
        timeSlot: TimeSlot,
        selectionType: Int,
        timeEdit: EditText
    ) {
        // selectionType 1 edits the slot's start and 2 edits its end. The picker opens at the
        // current stored value, in 12-hour mode.
        val calendar = TimeFormatUtils.parseTimeToCalendar(
            if (selectionType == 1) timeSlot.startTime else timeSlot.endTime
        )

        val timePickerDialog = com.wdullaer.materialdatetimepicker.time.TimePickerDialog
            .newInstance(TimeSetProxy.create { hour, minute, second ->
                val selectedCal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                // The EditText gets the display format, while the slot keeps the compact string
                // that updateAddState compares as a number.
                timeEdit.setText(TimeFormatUtils.formatTime(selectedCal.timeInMillis))

                if (selectionType == 1) {
                    timeSlot.startTime = TimeFormatUtils.formatTimeCompact(selectedCal.timeInMillis)
                } else {
                    // A chosen end of 00:00 is stored as 240000 rather than 000000, so the end of
                    // the day sorts after every start time.
                    if (hour == 0 && minute == 0 && second == 0) {
                        timeSlot.endTime = "240000" // End of day
                    } else {
                        timeSlot.endTime = TimeFormatUtils.formatTimeCompact(selectedCal.timeInMillis)
                    }
                }

                adapter.notifyDataSetChanged()
                updateAddState()
            } as TimePickerDialog.OnTimeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
            )

        timePickerDialog.enableSeconds(false)
        // Hours step by 1 and minutes by 5, which matches the 5-minute gaps used for the bounds
        // below.
        timePickerDialog.setTimeInterval(1, 5)
        timePickerDialog.setAccentColor(ColorUtils2.getColor(requireContext(), ColorRes.colorAccent, 0))

        if (selectionType == 1) { // Start Time
            // A start may not come before the previous slot's end, which keeps slots in order and
            // free of overlap.
            if (position > 0) {
                val prevSlot = timeSlots[position - 1]
                val prevEndCal = TimeFormatUtils.parseTimeToCalendar(prevSlot.endTime)
                timePickerDialog.setMinTime(
                    prevEndCal.get(Calendar.HOUR_OF_DAY),
                    prevEndCal.get(Calendar.MINUTE),
                    prevEndCal.get(Calendar.SECOND)
                )
            }

            // A start must be at least 5 minutes before its own end. For example, an end of 10:00
            // gives a maximum start of 9:55.
            val end = TimeFormatUtils.parseTimeToCalendar(timeSlot.endTime)
            end.add(Calendar.MINUTE, -5)
            timePickerDialog.setMaxTime(
                end.get(Calendar.HOUR_OF_DAY),
                end.get(Calendar.MINUTE),
                end.get(Calendar.SECOND)
            )
        } else { // End Time
            val start = TimeFormatUtils.parseTimeToCalendar(timeSlot.startTime)
            start.add(Calendar.MINUTE, 5)

            // A middle slot's end must lie between its start plus 5 minutes and the next slot's
            // start.
            if (position < timeSlots.size - 1) {
                timePickerDialog.setMinTime(
                    start.get(Calendar.HOUR_OF_DAY),
                    start.get(Calendar.MINUTE),
                    start.get(Calendar.SECOND)
                )

                val nextSlot = timeSlots[position + 1]
                val nextStartCal = TimeFormatUtils.parseTimeToCalendar(nextSlot.startTime)
                timePickerDialog.setMaxTime(
                    nextStartCal.get(Calendar.HOUR_OF_DAY),
                    nextStartCal.get(Calendar.MINUTE),
                    nextStartCal.get(Calendar.SECOND)
                )
            } else {
                // The last slot has no max time. Instead, each 5-minute point from 00:05 up to
                // start plus 5 minutes is disabled. For example, a start of 01:00 disables 00:05
                // through 01:00, which is 12 points. 00:00 stays selectable, and the listener
                // stores it as 240000.
                val min = Calendar.getInstance().apply {
                    time = start.time
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 5)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                val disabledTimes = mutableListOf<Timepoint>()
                while (min.before(start)) {
                    disabledTimes.add(
                        Timepoint(min.get(Calendar.HOUR_OF_DAY), min.get(Calendar.MINUTE))
                    )
                    min.add(Calendar.MINUTE, 5)
                }

                timePickerDialog.setDisabledTimes(disabledTimes.toTypedArray())
            }
        }
        // The dark theme follows the navigation-bar setting only on Android Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            timePickerDialog.setThemeDark(
                AndroidUtils.getNavigationBarColor(this.context)
            )
        }
        AndroidUtils.showTimePicker(this, timePickerDialog, "Timepickerdialog")
    }

    /**
     * The add action needs fewer than 4 slots and a last end below 234500 when read as a number.
     * The Save button follows viewModel.isValid on a fresh snapshot.
     */
    private fun updateAddState() {
        // Another slot can only be added while the last one ends before 23:45
        val isValidTime = timeSlots.isEmpty() ||
                timeSlots.last().endTime.toLong() < 23_45_00L
        addText.isEnabled = timeSlots.size < 4 && isValidTime
        setSaveEnabled(viewModel.isValid(currentAvailability()))
    }

    private fun onSaveClicked() {
        // A closed day skips the slot checks. For an open day, a slot with errorType 1 is reported
        // before one with errorType 2, and only the first problem found is shown.
        val closed = materialSwitch.isChecked
        if (!closed) {
            val firstError = timeSlots.firstOrNull {
                it.errorType() == 1
            }
            if (firstError != null) {
                showInvalidStateDialog(1)
                return
            }

            val firstInvalid = timeSlots.firstOrNull {
                it.errorType() == 2
            }
            if (firstInvalid != null) {
                showInvalidStateDialog(2)
                return
            }
        }

        val start = viewModel.dateFormat.format(Date(startMillis))
        val end = viewModel.dateFormat.format(Date(endMillis))
        val availability = viewModel.editingAvailability
        if (availability != null) {
            (viewModel.availabilities as MutableCollection<RoutingSpecialDay>).remove(availability)
            viewModel.editingAvailability!!.apply {
                this.startDate = start
                this.endDate = end
                this.slots = timeSlots
                this.isClosed = closed
            }
            viewModel.saveAvailability(viewModel.editingAvailability!!)
        } else {
            viewModel.saveAvailability(
                RoutingSpecialDay(start, end, timeSlots, closed)
            )
        }
        // Sets the shared status to 1 before leaving the screen, so observers of the
        // activity-scoped view model see that a save happened.
        viewModel.saveStatus.value = 1
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Builds a RoutingSpecialDay from the current switch, dates and slots. updateAddState uses it
     * for the validity check, and it shares the live timeSlots list.
     */
    fun currentAvailability(): RoutingSpecialDay {
        val closed = materialSwitch.isChecked
        val startDate = viewModel.dateFormat.format(Date(startMillis))
        val endDate = viewModel.dateFormat.format(Date(endMillis))
        return RoutingSpecialDay(startDate, endDate, timeSlots, closed)
    }

    /**
     * errorCode 1 selects the start-range message, and any other code selects the general range
     * message.
     */
    private fun showInvalidStateDialog(errorCode: Int) {
        val message = getString(
            if (errorCode == 1) {
                StringRes.invalid_start_range
            } else {
                StringRes.invalid_range
            }
        )
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.we_found_any_issues_with_the_input)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(getString(StringRes.OK)) { alert, _ ->
                alert.dismiss()
            }.show()
    }

    private fun setSaveEnabled(enabled: Boolean) {
        saveMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Inner class, so binding reads timeSlots, materialSwitch and the view model of the fragment
     * directly.
     */
    inner class AvailabilityAdapter : RecyclerView.Adapter<TimeSlotViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(
                LayoutRes.routing_time_slot_item,
                parent,
                false
            )
            return TimeSlotViewHolder(view)
        }

        override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
            // Each bind pushes the list to the view model and, while the day is open and no slot
            // reports an error, passes the current values to saveNewAvailability. This runs once
            // per bound row.
            viewModel.setTimeSlots(timeSlots)
            val closed = materialSwitch.isChecked
            val firstError = timeSlots.firstOrNull {
                it.errorType() != 0
            }
            if (firstError == null && !closed) {
                val startDate = viewModel.dateFormat.format(Date(startMillis))
                val endDate = viewModel.dateFormat.format(Date(endMillis))
                viewModel.saveNewAvailability(RoutingSpecialDay(startDate, endDate, timeSlots, closed))
            }
            // position indexes timeSlots directly, so the list and getItemCount must agree at the
            // time of each bind.
            holder.bind(position, timeSlots[position])
        }

        override fun getItemCount(): Int {
            return timeSlots.size
        }
    }

    inner class TimeSlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val containerView = itemView
        private val startEdit = itemView.findViewById<EditText>(IdRes.ed_start)
        private val endEdit = itemView.findViewById<EditText>(IdRes.ed_end)
        private val startInput = itemView.findViewById<TextInputLayout>(IdRes.input_start)
        private val endInput = itemView.findViewById<TextInputLayout>(IdRes.input_end)
        private val deleteIcon = itemView.findViewById<ImageView>(IdRes.iv_close)
        private val errorText = itemView.findViewById<TextView>(IdRes.tv_error)

        /**
         * The click listeners capture position and timeSlot. Every change calls
         * notifyDataSetChanged, which rebinds all rows, so the captured position follows the
         * current list.
         */
        fun bind(position: Int, timeSlot: TimeSlot) {
            deleteIcon.setOnClickListener {
                // Removing the last slot turns the switch on, which hides the hours and, since the
                // switch is now checked, adds no default slot.
                timeSlots.remove(timeSlot)
                adapter.notifyDataSetChanged()
                if (timeSlots.isEmpty()) {
                    materialSwitch.isChecked = true
                }
                updateAddState()
            }
            startEdit.setText(TimeFormatUtils.formatTimeSlot(timeSlot.startTime))
            endEdit.setText(TimeFormatUtils.formatTimeSlot(timeSlot.endTime))

            startEdit.setOnClickListener {
                showTimePickerFor(position, timeSlot, 1, startEdit)
            }

            endEdit.setOnClickListener {
                showTimePickerFor(position, timeSlot, 2, endEdit)
            }

            // errorType 0 means the slot is fine, and any other value styles both fields as
            // errors.
            val error = timeSlot.errorType() != 0
            if (!error) {
                startInput.isErrorEnabled = false
                endInput.isErrorEnabled = false
                errorText.visibility = View.GONE
            } else {
                // A single-space error turns on the error styling of the TextInputLayout without
                // text under the field. The message shows in errorText instead, and the error icon
                // is removed.
                startInput.error = " " // Mark error state
                startInput.isErrorEnabled = true
                startInput.errorIconDrawable = null

                endInput.error = " " // Mark error state
                endInput.isErrorEnabled = true
                endInput.errorIconDrawable = null

                errorText.visibility = View.VISIBLE
                val msg = if (timeSlot.errorType() == 1) {
                    StringRes.invalid_start_range_error
                } else {
                    StringRes.invalid_range_error
                }
                errorText.text = getString(msg)
            }
        }
    }

}
