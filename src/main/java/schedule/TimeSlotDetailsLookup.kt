package schedule

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import selection.ItemDetailsLookup

/** Finds the time slot under a touch of the slot grid. */
class TimeSlotDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
        val holder = recyclerView.getChildViewHolder(view) as? TimeSlotAdapter.SlotViewHolder ?: return null
        return holder.getItemDetails()
    }
}
