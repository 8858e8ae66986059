/*
 * Turns slot selection changes into listener calls. A newly selected key is parsed as a time of
 * day, placed on the picker's shown date and reported in milliseconds. Any deselection reports 0.
 */
package com.belrazo.binder.ui.meetingrequest

import app.availability.TimeFormatUtils
import java.util.Calendar
import selection.SelectionTracker

class TimeSlotSelectionObserver(val picker: MrDatePickerView): SelectionTracker.SelectionObserver<String>() {

    override fun onItemStateChanged(key: String, selected: Boolean) {

        if (selected) {
            // A key not present in the adapter's current list reports nothing.
            picker.timeSlotAdapter.differ.currentList.firstOrNull { it == key }?.let {
                val calendar = TimeFormatUtils.parseTimeToCalendar(it)
                calendar[Calendar.YEAR] = picker.calendar[Calendar.YEAR]
                calendar[Calendar.MONTH] = picker.calendar[Calendar.MONTH]
                calendar[Calendar.DAY_OF_MONTH] = picker.calendar[Calendar.DAY_OF_MONTH]
                picker.mListener?.onTimeSelected(calendar.timeInMillis)
            }
            return
        }
        picker.mListener?.onTimeSelected(0)
    }
}
