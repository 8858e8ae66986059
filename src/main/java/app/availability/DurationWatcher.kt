/*
 * Enables the dialog's positive button only while the field has text, and rewrites the field's
 * text when its value falls outside 1 to 180, with the cursor moved to the end.
 */
package app.availability

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText

class DurationWatcher(private val dialog: AlertDialog, private val editText: TextInputEditText) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null || s.isEmpty()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
            // Text that does not parse as an Int, such as twelve nines, becomes Int.MAX_VALUE and
            // is clamped to 180. The new "1" or "180" runs this method again but is in range, so
            // the loop stops there.
            val duration = s.toString().toIntOrNull() ?: Int.MAX_VALUE
            // Keep the duration between 1 and 180
            if (duration == 0) {
                editText.setText("1")
                editText.setSelection(editText.text.toString().length)
            } else if (duration > 180) {
                editText.setText((180).toString())
                editText.setSelection(editText.text.toString().length)
            }
        }
    }
}
