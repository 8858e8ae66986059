package datepicker

import android.R
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import java.util.Calendar

/**
 * The due-date dialog of a new action. The date-set listener gets the picked day with
 * dateSelected true, or dateSelected false when the neutral ("Clear") button is pressed.
 */
class DueDatePicker private constructor(private val builder: Builder) {

    fun interface OnDateSetListener {
        fun onDateSet(year: Int, month: Int, dayOfMonth: Int, dateSelected: Boolean)
    }

    fun show(): DatePickerDialog {
        val b = builder
        val cal = b.selectedDate ?: Calendar.getInstance()
        val dialog = DatePickerDialog(b.context, null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        b.minDate?.let { dialog.datePicker.minDate = it.timeInMillis }
        b.title?.let { dialog.setTitle(it) }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, b.positiveText ?: b.context.getString(R.string.ok)) { d, which ->
            val picker = dialog.datePicker
            b.dateSetListener?.onDateSet(picker.year, picker.month, picker.dayOfMonth, true)
            b.positiveListener?.onClick(d, which)
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, b.negativeText ?: b.context.getString(R.string.cancel)) { d, which ->
            b.negativeListener?.onClick(d, which)
        }
        if (b.neutralText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, b.neutralText) { d, which ->
                b.dateSetListener?.onDateSet(0, 0, 0, false)
                b.neutralListener?.onClick(d, which)
            }
        }
        if (b.accentColor != 0) {
            dialog.setOnShowListener {
                for (button in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
                    dialog.getButton(button)?.setTextColor(b.accentColor)
                }
            }
        }
        dialog.show()
        return dialog
    }

    class Builder(val context: Context) {
        internal var mode = 0
        internal var accentColor = 0
        internal var title: CharSequence? = null
        internal var minDate: Calendar? = null
        internal var selectedDate: Calendar? = null
        internal var positiveText: CharSequence? = null
        internal var negativeText: CharSequence? = null
        internal var neutralText: CharSequence? = null
        internal var positiveListener: DialogInterface.OnClickListener? = null
        internal var negativeListener: DialogInterface.OnClickListener? = null
        internal var neutralListener: DialogInterface.OnClickListener? = null
        internal var dateSetListener: OnDateSetListener? = null

        /** The platform dialog shows one calendar layout; the mode is kept for callers that read it. */
        fun setMode(mode: Int) = apply { this.mode = mode }
        fun setAccentColor(color: Int) = apply { accentColor = color }
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setMinDate(cal: Calendar?) = apply { minDate = cal }
        fun setSelectedDate(cal: Calendar?) = apply { selectedDate = cal }
        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            positiveText = text; positiveListener = listener
        }
        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            negativeText = text; negativeListener = listener
        }
        /** A null text leaves the dialog without a neutral button. */
        fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) = apply {
            neutralText = text; neutralListener = listener
        }
        fun setOnDateSetListener(listener: OnDateSetListener?) = apply { dateSetListener = listener }

        fun build() = DueDatePicker(this)
        fun show() = build().show()
    }
}
