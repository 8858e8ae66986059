package todo

import android.view.View

/** Told when a picker shown with [tag] is cleared instead of set. */
interface PickerListener {
    fun onPickerResult(tag: String?, result: View?)
}
