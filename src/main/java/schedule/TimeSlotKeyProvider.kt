package schedule

import androidx.recyclerview.widget.RecyclerView
import selection.ItemKeyProvider

/** A time slot's key is its "HHmmss" string, looked up in the adapter's current list. */
class TimeSlotKeyProvider(private val adapter: TimeSlotAdapter) : ItemKeyProvider<String>() {
    override fun getKey(position: Int): String? = adapter.differ.currentList.getOrNull(position)

    override fun getPosition(key: String): Int {
        val index = adapter.differ.currentList.indexOf(key)
        return if (index < 0) RecyclerView.NO_POSITION else index
    }
}
