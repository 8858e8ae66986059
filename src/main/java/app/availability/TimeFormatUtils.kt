/*
 * Converts between compact HHmmss time strings, epoch milliseconds and display text, choosing
 * 24-hour or 12-hour output from the device's date format flags.
 */
package app.availability

import android.text.format.DateUtils
import app.common.AppContextHolder
import com.belrazo.binder.ui.util.AndroidUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object TimeFormatUtils {
fun formatTimeSlot(timeSlot: String): String {
    val timeFormat1: SimpleDateFormat =
        if (AndroidUtils.getDateFormatFlags(AppContextHolder.getContext()) == DateUtils.FORMAT_24HOUR) {
            SimpleDateFormat("HH:mm")
        } else {
            // 12 hour format by default
            SimpleDateFormat("h:mm a")
        }
    val timeFormat2 = SimpleDateFormat("HHmmss")
    // For example, "143000" is shown as "14:30" in 24-hour mode or "2:30 PM" in an English locale;
    // an unparsable string makes parse throw.
    val date = timeFormat2.parse(timeSlot)
    return timeFormat1.format(date.time)
}

fun formatTime(time: Long): String {
    val sdf: SimpleDateFormat
    sdf =
        if (AndroidUtils.getDateFormatFlags(AppContextHolder.getContext()) == DateUtils.FORMAT_24HOUR) {
            SimpleDateFormat("HH:mm")
        } else {
            // 12 hour format by default
            SimpleDateFormat("h:mm a")
        }
    // Formats in the default time zone, so the same millisecond value shows a different clock time
    // on devices set to different zones.
    return sdf.format(time)
}

fun formatTimeCompact(time: Long): String {
    val sdf: SimpleDateFormat
    sdf = SimpleDateFormat("HHmmss")
    return sdf.format(time)
}

fun parseTimeToCalendar(time: String): Calendar {
    val format: SimpleDateFormat = SimpleDateFormat("HHmmss")
    // Only the time fields come from the string, and SimpleDateFormat leaves the date at 1 January
    // 1970, so the calendar carries that date.
    val slotDate: Date? = format.parse(time)
    val  calendar: Calendar = Calendar.getInstance()
    calendar.time = slotDate
    return calendar
}
}
