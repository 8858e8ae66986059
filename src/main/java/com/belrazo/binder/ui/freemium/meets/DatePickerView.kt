/*
 * A compound view that shows the selected day on a button between previous and next arrows, and
 * can open an inline date picker fragment under it. One shared Calendar holds the selected date.
 * The arrow buttons and resetToToday change that date through notifyDateChange, which keeps the
 * picker, the button label and the listener in step. Dates chosen in the picker arrive through
 * onDateSet instead. setMeetDays and setSelectableDays only take effect after
 * attachFragmentManager has created or found the picker.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.config.ColorRes
import app.util.DateTimeUtils
import com.belrazo.binder.ui.util.AndroidUtils
import color.ColorUtils2
import java.util.Calendar

class DatePickerView constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), DatePickerDialog.OnDateSetListener {

    /**
     * Holds the selected date and is changed in place by the arrows, the picker callback and
     * resetToToday; code outside the view reads it directly.
     */
    val calendar: Calendar = Calendar.getInstance()
    private val dayButton: MaterialButton
    private val prevButton: Button
    private val nextButton: Button
    private val calendarLayout: ViewGroup
    private val dayGroup: Group
    /**
     * Captured once after inflation so the day button can return to its original tint when the
     * picker closes.
     */
    private val defaultTintList: ColorStateList?

    var mListener: DatePickerListener? = null
    /**
     * Stays null until attachFragmentManager runs; every use is null-safe, so earlier date changes
     * only update the label and the listener.
     */
    private var datePickerDialog: DatePickerDialog? = null

    init {
        val v = LayoutInflater.from(context).inflate(LayoutRes.date_picker_view, this)
        dayButton = v.findViewById(IdRes.btn_day)
        prevButton = v.findViewById(IdRes.btn_prev)
        nextButton = v.findViewById(IdRes.btn_next)
        calendarLayout = v.findViewById(IdRes.calendar_layout)
        dayGroup = v.findViewById(IdRes.day_group)
        // The picker starts hidden, so isCalendarVisible is false until the first click on the day
        // button.
        dayGroup.visibility = View.GONE
        defaultTintList = dayButton.backgroundTintList
    }

    private fun nextDay() {
        // Calendar.add rolls over months and years, so Jan 31 plus one day gives Feb 1.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        notifyDateChange()
    }

    private fun previousDay() {
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        notifyDateChange()
    }

    private fun notifyDateChange() {
        Log.d("DatePickerView", "notifyDateChange: calendar=$calendar")
        // Re-initializing moves the picker's selection to a date changed by the arrows or by
        // resetToToday, and passes this view as its listener again.
        datePickerDialog?.initialize(this,
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH])
        updateDayText()
        mListener?.onDateChanged()
    }

    /**
     * Opening shows the picker, syncs it with the label, tints the button and disables both
     * arrows, so the date then changes only through the picker. Closing undoes each of these
     * steps.
     */
    private fun onDayButtonClick(v: View) {
        if (dayGroup.visibility == View.GONE) {
            dayGroup.visibility = View.VISIBLE
            mListener?.onVisibilityChanged(true)
            notifyDateChange()
            dayButton.backgroundTintList =
                ColorStateList.valueOf(ColorUtils2.getColor(v, ColorRes.dayButtonSelectedColor))
            setNavEnabled(false, false)
        } else {
            dayGroup.visibility = View.GONE
            mListener?.onVisibilityChanged(false)
            dayButton.backgroundTintList = defaultTintList
            setNavEnabled(true, true)
        }
    }

    private fun setNavEnabled(prevEnabled: Boolean, nextEnabled: Boolean) {
        prevButton.isEnabled = prevEnabled
        nextButton.isEnabled = nextEnabled
    }

    /**
     * Today's date gets the "today" string. Other dates in the current year show weekday, short
     * month and day, and dates in other years show an abbreviated date with the year.
     */
    private fun updateDayText() {
        val text: String = when {
            DateUtils.isToday(calendar.timeInMillis) -> context.getString(StringRes.today)
            DateTimeUtils.isThisYear(calendar.timeInMillis) -> DateUtils.formatDateTime(
                context,
                calendar.timeInMillis,
                DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY)
            else -> DateUtils.formatDateTime(
                context,
                calendar.timeInMillis,
                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        }
        dayButton.text = text
    }

    fun attachFragmentManager(fm: FragmentManager) {
        // When the fragment manager has restored the picker under this tag, it is reused and only
        // its listener is rebound, so a second picker is not added.
        datePickerDialog = fm.findFragmentByTag("fragment_date_picker") as? DatePickerDialog
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialog.newInstance(this, calendar).apply {
                // The picker is added as an embedded fragment inside calendarLayout, not shown as
                // a separate dialog.
                fm.beginTransaction().add(calendarLayout.id, this, "fragment_date_picker").commit()
            }
        } else {
            datePickerDialog!!.setOnDateSetListener(this)
        }
        datePickerDialog?.setAccentColor(AndroidUtils.getThemeColor(context))
        datePickerDialog?.setOkColor(ColorUtils2.getColor(context, ColorRes.datePickerColor, 0))
    }

    fun resetToToday() {
        Log.d("DatePickerView", "resetToToday: ")
        calendar.timeInMillis = System.currentTimeMillis()
        notifyDateChange()
    }

    /** Marks the days that have meets. Does nothing before attachFragmentManager. */
    fun setMeetDays(days: List<Calendar>) {
        datePickerDialog?.setHighlightedDays(days.toTypedArray())
    }

    fun setSelectableDays(days: List<Calendar>?) {
        datePickerDialog?.apply {
            setSelectableDays(days?.toTypedArray())
        }
    }

    /**
     * The picker itself made this change, so unlike notifyDateChange this does not re-initialize
     * it.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        Log.d("DatePickerView", "onDateSet: ")
        // Calls Calendar.set(year, month, day). The month is zero-based as the picker reports it,
        // and the time of day stays unchanged.
        calendar[year, monthOfYear] = dayOfMonth
        updateDayText()
        mListener?.onDateChanged()
    }

    override fun onAttachedToWindow() {
        // Listeners are bound on each attach, and the label is refreshed then so it matches the
        // current calendar.
        dayButton.setOnClickListener(this::onDayButtonClick)
        prevButton.setOnClickListener { previousDay() }
        nextButton.setOnClickListener { nextDay() }
        updateDayText()
        super.onAttachedToWindow()
    }

    val isCalendarVisible: Boolean get() {
        return dayGroup.visibility == View.VISIBLE
    }

    interface DatePickerListener {
        fun onVisibilityChanged(visible: Boolean)
        fun onCalendarSelected(calendar: Calendar)
        fun onDateChanged()
    }

}
