/*
 * A ConstraintLayout that shows one available day at a time, with that day's time slots in a
 * two-column grid. The user moves between days in date order with previous and next buttons, or
 * picks a day from an embedded date picker fragment. Setting availabilities sorts the days, shows
 * the earliest one and limits the picker to those days. An empty list instead shows a no-slots
 * message, or, when offline, a retry link that calls mListener. The shared `calendar` holds the
 * shown day: setCalendarDate writes it, and navigation, onDateSet and TimeSlotSelectionObserver
 * read it.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import color.ColorUtils2
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import java.util.Calendar
import java.util.Date
import schedule.DateAvailability
import schedule.GridSpacingItemDecoration
import schedule.TimeSlotAdapter
import schedule.TimeSlotDetailsLookup
import schedule.TimeSlotKeyProvider
import selection.SelectionPredicates
import selection.SelectionTracker
import selection.StorageStrategy

class MrDatePickerView : ConstraintLayout, DatePickerDialog.OnDateSetListener {
    private val dayButton: Button
    private val prevButton: Button
    private val nextButton: Button
    private val showMoreText: TextView
    private val calendarLayout: ViewGroup
    private val timeSlotsView: RecyclerView
    private val dayGroup: Group
    private val dayGroup2: Group
    private val noSlotsLayout: View
    private val progressBar: ProgressBar
    private val noSlotsText: TextView

    // An empty or null list keeps the previously set availabilities.
    var availabilities: List<DateAvailability>? = null
        set(value) {
            // The message is chosen from network availability at the moment the list is set, so a
            // later change in connectivity does not update the text.
            if (value.isNullOrEmpty()) {
                dayGroup2.visibility = View.GONE
                noSlotsLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                if (AndroidUtils.isNetworkAvailable(context)) {
                    noSlotsText.setText(StringRes.no_slots)
                } else {
                    val message = resources.getString(StringRes.Unable_to_load_Retry)
                    val retry = resources.getString(StringRes.Retry)
                    // If the retry word is missing from the message, start becomes the message
                    // length and the span covers no characters. If a 20-character message ends in
                    // a 5-character retry word, the span covers 15 to 20.
                    val index = message.indexOf(retry)
                    // only the retry part of the message is clickable
                    val start = if (index == -1) message.length else index
                    val spannable = SpannableString(message)
                    spannable.setSpan(object : ClickableSpan() {
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // ClickableSpan underlines its text by default; only the underline is
                            // turned off here, and the rest of the link styling is kept.
                            ds.isUnderlineText = false
                        }

                        override fun onClick(widget: View) {
                            mListener?.onRetryClick()
                        }
                    }, start, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    noSlotsText.isClickable = true
                    // Without LinkMovementMethod the TextView does not pass touches to the
                    // ClickableSpan, and the retry never fires.
                    noSlotsText.movementMethod = LinkMovementMethod.getInstance()
                    noSlotsText.text = spannable
                }
            } else {
                dayGroup2.visibility = View.VISIBLE
                noSlotsLayout.visibility = View.GONE
                // Ascending date order is what makes index - 1 and index + 1 the previous and next
                // day in the navigation methods.
                field = value.sortedWith(AvailabilityDateComparator())
                field?.let {
                    // Collapsing every day lets the show-more link appear again for any day with
                    // more than 10 slots.
                    it.forEach { a -> a.isExpanded = false }
                    setCalendarDate(it[0].date)
                    applySelectedDate(it[0])
                    // An already created picker offers the new set of days.
                    datePickerDialog?.setSelectableDays(it.map { a ->
                        Calendar.getInstance().apply { time = a.date }
                    }.toTypedArray())
                }
                // Places the buttons from where the shown day sits in the sorted list: prev is off
                // on the first day and next is off on the last.
                updateNavigationButtons()
            }
        }
    /**
     * Found by tag or created on the first tap of the day button. A picker that does not exist yet
     * receives the selectable days when it is created.
     */
    private var datePickerDialog: DatePickerDialog? = null
    var fragmentManager: FragmentManager? = null

    var mListener: MrDatePickerListener? = null
    private var selectable: Boolean? = null

    internal val timeSlotAdapter: TimeSlotAdapter
    var selectionTracker: SelectionTracker<String>
    private val selectionObserver: SelectionTracker.SelectionObserver<String> = TimeSlotSelectionObserver(this)
    /**
     * The day currently shown. setCalendarDate must run before applySelectedDate, because
     * updateDayButtonText reads this field for the button label.
     */
    internal val calendar = Calendar.getInstance()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(LayoutRes.mr_date_picker_view, this)
        dayButton = view.findViewById(IdRes.btn_day)
        prevButton = view.findViewById(IdRes.btn_prev)
        nextButton = view.findViewById(IdRes.btn_next)
        showMoreText = view.findViewById(IdRes.tv_show_more)
        calendarLayout = view.findViewById(IdRes.calendar_layout)
        timeSlotsView = view.findViewById(IdRes.rv_time_slots)
        // Two columns; SingleSpanSizeLookup gives each slot one of them.
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.setSpanSizeLookup(SingleSpanSizeLookup())
        timeSlotsView.layoutManager = layoutManager
        val spanCount = 2
        // A 16dp gap between items only, not at the outer edges, because includeEdge is false.
        val spacing = ActivityNavigator.dpToPx(context, 16f)
        val includeEdge = false
        timeSlotsView.addItemDecoration(
            GridSpacingItemDecoration(
                spanCount,
                spacing,
                includeEdge
            )
        )
        timeSlotAdapter = TimeSlotAdapter()
        timeSlotsView.adapter = timeSlotAdapter
        dayGroup = view.findViewById(IdRes.day_group)
        dayGroup2 = view.findViewById(IdRes.day_group_2)
        noSlotsLayout = view.findViewById(IdRes.cl_no_slots)
        progressBar = view.findViewById(IdRes.cpi_progress)
        noSlotsText = view.findViewById(IdRes.tv_no_slots)

        // Slot keys are Strings taken from the adapter, and the single-select predicate keeps at
        // most one slot chosen.
        selectionTracker = SelectionTracker.Builder(
            "time-slot-selection", timeSlotsView,
            TimeSlotKeyProvider(timeSlotAdapter),
            TimeSlotDetailsLookup(timeSlotsView), StorageStrategy.createStringStorage()
        )
            .withSelectionPredicate(SelectionPredicates.createSelectSingleAnything())
            .build()
        selectionTracker.addObserver(selectionObserver)
        // The adapter holds the tracker, and applySelectedDate clears the selection through it
        // whenever the day changes.
        timeSlotAdapter.selectionTracker = selectionTracker

    }

    private fun updateNavigationButtons() {
        availabilities?.let {
            // Finds the list position of the shown day. With three days, a shown index of 1
            // enables both buttons, and index 0 disables only prev.
            val index = it.indexOfFirst { a -> a.isSameDay(calendar) }
            setNavigationEnabled(index != 0, index != it.size - 1)
        }
    }

    private fun selectNextDate() {
        availabilities?.let {
            val index = it.indexOfFirst { a -> a.isSameDay(calendar) }
            // On the last day nothing moves, but the buttons are still refreshed.
            if (index < it.size - 1) {
                // select next available date.
                setCalendarDate(it[index + 1].date)
                applySelectedDate(it[index + 1])
            }
            updateNavigationButtons()
        }
    }

    private
    /**
     * A null argument changes nothing. Clearing the selection drops a slot chosen on the previous
     * day. A day with 11 slots that is not expanded shows the show-more link; a day with 10 slots
     * hides it.
     */
    fun applySelectedDate(dateAvailability: DateAvailability?) {
        Log.d("MrDatePickerView", "notifyDateSet: ")
        dateAvailability?.let {
            updateDayButtonText()
            timeSlotAdapter.setDay(it)
            timeSlotAdapter.selectionTracker?.clearSelection()
            showMoreText.visibility =
                if (!it.isExpanded && it.timeSlots.size > 10) View.VISIBLE else View.GONE
        }
    }

    private fun selectPreviousDate() {
        availabilities?.let {
            val index = it.indexOfFirst { a -> a.isSameDay(calendar) }
            // On the first day nothing moves, but the buttons are still refreshed.
            if (index >= 1) {
                // select previous available date.
                setCalendarDate(it[index - 1].date)
                applySelectedDate(it[index - 1])
            }
            updateNavigationButtons()
        }
    }

    private fun setNavigationEnabled(prev: Boolean, next: Boolean) {
        prevButton.isEnabled = prev
        nextButton.isEnabled = next
    }

    // update the calendar event day with given date
    private fun setCalendarDate(date: Date) {
        calendar.time = date
        // Re-initialising keeps an existing picker on the same date and reporting to this view.
        datePickerDialog?.initialize(this, calendar)
    }

    // use the 'today' label if the date is today
    private fun updateDayButtonText() {
        // A day other than today gets an abbreviated weekday and date, formatted for the device
        // locale.
        val isToday = DateUtils.isToday(calendar.timeInMillis)
        val text = if (isToday) context.getString(StringRes.today)
        else DateUtils.formatDateTime(
            context, calendar.timeInMillis,
            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_ABBREV_ALL
        )
        dayButton.text = text
    }

    /**
     * Only the spinner and the text change; whether the no-slots layout is visible is left as it
     * is.
     */
    fun showLoading() {
        progressBar.visibility = View.VISIBLE
        noSlotsText.setText(StringRes.loading)
    }

    override fun onDateSet(dialog: DatePickerDialog?, year: Int, month: Int, day: Int) {
        Log.d("MrDatePickerView", "onDateSet: ")
        // Calendar months are zero-based, as the picker delivers them. Only the date fields
        // change, and the time of day is kept.
        calendar.set(year, month, day)
        // If the picked day has no availability, the calendar has still moved, but
        // applySelectedDate does nothing. The buttons are not refreshed here because they stay
        // disabled while the picker is open and are updated when it is hidden.
        val selectedDate = availabilities?.firstOrNull { it.isSameDay(calendar) }
        applySelectedDate(selectedDate)
    }

    fun Ab(dialog: DatePickerDialog?, calendar: Calendar?) {}

    override fun onAttachedToWindow() {

        // Each tap creates, shows or hides the picker fragment. This does nothing while
        // fragmentManager is null.
        dayButton.setOnClickListener {
            fragmentManager?.let { fm ->
                datePickerDialog = fm.findFragmentByTag("fragment_date_picker") as? DatePickerDialog

                if (datePickerDialog == null) { // First time created.
                    // Added into calendar_layout as an embedded fragment rather than shown as a
                    // dialog.
                    datePickerDialog = DatePickerDialog.newInstance(this, calendar)
                    fm.beginTransaction()
                        .add(IdRes.calendar_layout, datePickerDialog!!, "fragment_date_picker")
                        .commit()
                    availabilities?.run {
                        datePickerDialog!!.setSelectableDays(map { a ->
                            Calendar.getInstance().apply { time = a.date }
                        }.toTypedArray())
                    }
                    // Prev and next are disabled while the picker is visible, so the calendar
                    // changes only through onDateSet.
                    dayGroup.visibility = View.VISIBLE
                    setNavigationEnabled(false, false)
                } else {
                    (datePickerDialog as DatePickerDialog).setOnDateSetListener(this)
                    // Whether the picker counts as open is read from dayGroup's visibility.
                    if (dayGroup.visibility == View.GONE) {
                        dayGroup.visibility = View.VISIBLE
                        fm.beginTransaction()
                            .show(datePickerDialog!!)
                            .commit()
                        setNavigationEnabled(false, false)
                    } else {
                        dayGroup.visibility = View.GONE
                        fm.beginTransaction()
                            .hide(datePickerDialog!!)
                            .commit()
                        updateNavigationButtons()
                    }
                }

                // The accent colour is applied again on every tap, whichever branch ran.
                datePickerDialog!!.setAccentColor(
                    ColorUtils2.resolveColor(
                        context, ColorRes.colorAccent
                        , 0
                    )
                )
            }
        }

        prevButton.setOnClickListener {
            selectPreviousDate()
        }

        nextButton.setOnClickListener {
            selectNextDate()
        }

        // Every day is expanded, not only the shown one. The shown day is then re-applied so
        // applySelectedDate sees isExpanded and hides the link.
        showMoreText.setOnClickListener {
            availabilities?.run {
                forEach { it.isExpanded = true }
                val selectedDate = firstOrNull { it.isSameDay(calendar) }
                selectedDate?.let { date ->
                    setCalendarDate(date.date)
                    applySelectedDate(date)
                    updateNavigationButtons()
                }
            }
        }

        // Listeners are set before the superclass call and again on every attach, and each new
        // listener replaces the one set before.
        super.onAttachedToWindow()
    }

    /**
     * A null value is stored, but the adapter keeps its previous setting.
     */
    fun setSelectable(selectable: Boolean?) {
        this.selectable = selectable
        selectable?.let {
            timeSlotAdapter.setSelectable(it)
        }
    }

    /**
     * onTimeSelected receives epoch milliseconds for a chosen slot, or 0 when a slot is
     * deselected.
     */
    interface MrDatePickerListener {
        fun onRetryClick()
        fun onTimeSelected(time: Long)
    }

    /**
     * A listener that also hears when the picker's content changes size; a retry reloads the
     * slots, which changes the content.
     */
    interface Listener : MrDatePickerListener {
        fun onLayoutChanged()

        override fun onRetryClick() = onLayoutChanged()
    }

    fun setNoSlotsText(msg: String) {
        noSlotsText.text = msg
    }

    class AvailabilityDateComparator : Comparator<DateAvailability> {
        override fun compare(o1: DateAvailability, o2: DateAvailability): Int {
            // Orders days by date. Because sortedWith is stable, days with equal dates keep their
            // incoming order.
            return compareValues(o1.date, o2.date)
        }
    }

}
