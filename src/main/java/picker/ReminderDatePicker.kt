package picker

import android.content.Context
import androidx.fragment.app.Fragment
import todo.PickerListener
import ui.DateTimePicker

/** Picks when to be reminded of an action: a date and a time of day. */
object ReminderDatePicker {
    @JvmStatic
    fun show(
        context: Context?,
        fragment: Fragment?,
        remindTime: Long,
        tag: String?,
        listener: PickerListener?,
        onSelected: (Long) -> Unit
    ) {
        DateTimePicker.show(context, fragment, remindTime, tag, listener, onSelected)
    }
}
