package app.availability

import android.R
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.StringRes
import base.BaseFragment
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * The weekly hours editor: a row for each weekday (Sunday first) with "open" and the day's first
 * range as "HH:mm" from / to. It works on copies of the days; Save (when every open day has a range
 * that starts before it ends) hands the week to the view model and goes back.
 */
class AvailabilityEditFragment : BaseFragment() {
    private lateinit var viewModel: AvailabilityViewModel
    private val days = ArrayList<RoutingWeekday>()
    private val rows = ArrayList<Triple<CheckBox, EditText, EditText>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[AvailabilityViewModel::class.java]
        days.addAll(viewModel.weekDays.map { it.clone() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        for (day in days) {
            val row = LinearLayout(context)
            row.tag = "day_${day.dayOfWeek}"
            val open = CheckBox(context)
            open.text = DateFormatSymbols.getInstance().weekdays[day.dayOfWeek + 1]
            open.isChecked = !day.isClosed
            val slot = day.slots?.firstOrNull()
            val start = timeEdit(context, slot?.startTime ?: "090000")
            val end = timeEdit(context, slot?.endTime ?: "170000")
            row.addView(open)
            row.addView(start)
            row.addView(end)
            rows.add(Triple(open, start, end))
            list.addView(row)
        }
        val save = Button(context)
        save.tag = "save"
        save.setText(StringRes.Save)
        save.setOnClickListener { onSave() }
        list.addView(save)
        val scroll = ScrollView(context)
        scroll.addView(list)
        // Added over the availability page: opaque, in the window's colour.
        val background = TypedValue()
        context.theme.resolveAttribute(R.attr.colorBackground, background, true)
        scroll.setBackgroundColor(background.data)
        scroll.isClickable = true
        return scroll
    }

    private fun timeEdit(context: Context, compact: String): EditText {
        val edit = EditText(context)
        edit.inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
        edit.setText(String.format(Locale.US, "%s:%s", compact.substring(0, 2), compact.substring(2, 4)))
        return edit
    }

    /** "9:30" or "09:30" to "093000"; null when it is not a time of day. */
    private fun compact(text: String): String? {
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(text.trim()) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        if (h > 24 || min > 59 || (h == 24 && min > 0)) return null
        return String.format(Locale.US, "%02d%02d00", h, min)
    }

    private fun onSave() {
        val edited = ArrayList<RoutingWeekday>()
        for ((i, day) in days.withIndex()) {
            val (open, startEdit, endEdit) = rows[i]
            if (!open.isChecked) {
                edited.add(RoutingWeekday(day.dayOfWeek, day.slots, true))
                continue
            }
            val start = compact(startEdit.text.toString())
            val end = compact(endEdit.text.toString())
            if (start == null || end == null) {
                (if (start == null) startEdit else endEdit).error = getString(StringRes.invalid_time_error)
                return
            }
            if (TimeSlot(start, end).errorType() != 0) {
                startEdit.error = getString(StringRes.invalid_start_range_error)
                return
            }
            val slots = ArrayList<TimeSlot>()
            slots.add(TimeSlot(start, end))
            // Further ranges of the day are kept as they were, after the edited first one.
            day.slots?.drop(1)?.filter { it.startTime >= end }?.let { slots.addAll(it) }
            edited.add(RoutingWeekday(day.dayOfWeek, slots, false))
        }
        viewModel.setWeekDays(edited)
        parentFragmentManager.popBackStack()
    }

    companion object {
        private val TAG = AvailabilityEditFragment::class.java.simpleName

        val tag: String get() = TAG

        fun newInstance(): Fragment = AvailabilityEditFragment().apply { arguments = Bundle() }
    }
}
