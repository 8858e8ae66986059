package schedule

import java.util.Calendar
import java.util.Date

/**
 * One day a meeting request can be booked on: the day, and the start times still free on it in
 * the compact "HHmmss" form ("093000"). isExpanded is set once the user asked to see every slot
 * of a day with more than ten.
 */
class DateAvailability(val date: Date, val timeSlots: List<String>) {
    var isExpanded: Boolean = false

    /** Whether this day is the calendar's day (same year and day of year, in its zone). */
    fun isSameDay(calendar: Calendar): Boolean {
        val own = Calendar.getInstance(calendar.timeZone)
        own.time = date
        return own.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                own.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
    }

    /** The slots the day shows: the first ten while collapsed, all of them once expanded. */
    fun visibleSlots(): List<String> {
        return if (isExpanded || timeSlots.size <= 10) timeSlots else timeSlots.subList(0, 10)
    }
}
