package schedule

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes
import java.text.SimpleDateFormat
import java.util.Locale
import selection.ItemDetailsLookup
import selection.SelectionTracker

/**
 * The free start times of the day shown in the meeting-request date picker, as a grid of
 * buttons. The list holds the "HHmmss" slot strings, which are also the selection keys; a
 * selected slot is drawn activated. While not selectable the slots are shown but can't be picked.
 */
class TimeSlotAdapter : RecyclerView.Adapter<TimeSlotAdapter.SlotViewHolder>() {

    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    })

    var selectionTracker: SelectionTracker<String>? = null
    private var selectable = true

    /** Shows the day's visible slots (ten while collapsed). */
    fun setDay(day: DateAvailability) {
        differ.submitList(ArrayList(day.visibleSlots()))
    }

    fun setSelectable(selectable: Boolean) {
        if (this.selectable != selectable) {
            this.selectable = selectable
            notifyDataSetChanged()
        }
    }

    fun isSelectable(): Boolean = selectable

    override fun getItemCount(): Int = differ.currentList.size

    /** "143000" as "14:30" or "2:30 PM", following the device's 24-hour setting. */
    private fun View.formatSlot(slot: String): String {
        val parsed = SimpleDateFormat("HHmmss", Locale.US).parse(slot) ?: return slot
        val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(parsed)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_time_slot_h, parent, false)
        return SlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        val slot = differ.currentList[position]
        holder.bind(slot, selectable && selectionTracker?.isSelected(slot) == true)
    }

    inner class SlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(IdRes.tv_time_slot)
        private var key: String? = null

        fun bind(slot: String, selected: Boolean) {
            key = slot
            label.text = itemView.formatSlot(slot)
            itemView.isActivated = selected
            itemView.isEnabled = selectable
        }

        /** This slot's position and key, or null while not selectable so taps select nothing. */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<String>? {
            val k = key ?: return null
            if (!selectable) return null
            return object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int = bindingAdapterPosition
                override fun getSelectionKey(): String = k
            }
        }
    }
}
