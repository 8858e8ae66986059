package ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.text.format.DateFormat
import androidx.fragment.app.Fragment
import app.config.StringRes
import todo.PickerListener
import java.util.Calendar

/**
 * Picks a date and then a time of day, starting from [current] (or now when it is 0), and hands
 * the chosen moment to onSelected as epoch millis. "Clear" tells the listener, under the tag.
 */
object DateTimePicker {
    @JvmStatic
    fun show(
        context: Context?,
        fragment: Fragment?,
        current: Long,
        tag: String?,
        listener: PickerListener?,
        onSelected: (Long) -> Unit
    ) {
        val ctx = context ?: fragment?.context ?: return
        val cal = Calendar.getInstance()
        if (current > 0) {
            cal.timeInMillis = current
        }
        val dateDialog = DatePickerDialog(ctx, { _, year, month, day ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)
            TimePickerDialog(ctx, { _, hour, minute ->
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                onSelected(cal.timeInMillis)
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(ctx)).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dateDialog.datePicker.minDate = minOf(System.currentTimeMillis(), if (current > 0) current else Long.MAX_VALUE)
        if (current > 0) {
            dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getString(StringRes.picker_clear)) { _, _ ->
                listener?.onPickerResult(tag, null)
            }
        }
        dateDialog.show()
    }
}
