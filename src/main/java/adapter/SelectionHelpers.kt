package adapter

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import selection.ItemDetailsLookup

/** What a list's selection needs from its RecyclerView: the row under a touch. */
class SelectionHelpers private constructor(val recyclerView: RecyclerView) {

    /** The adapter position of the row under the touch, or NO_POSITION between rows. */
    fun positionAt(e: MotionEvent): Int {
        val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return RecyclerView.NO_POSITION
        return recyclerView.getChildAdapterPosition(child)
    }

    fun <K> detailsLookup(keyAt: (Int) -> K?): ItemDetailsLookup<K> = object : ItemDetailsLookup<K>() {
        override fun getItemDetails(e: MotionEvent): ItemDetails<K>? {
            val position = positionAt(e)
            if (position == RecyclerView.NO_POSITION) return null
            return object : ItemDetails<K>() {
                override fun getPosition(): Int = position
                override fun getSelectionKey(): K? = keyAt(position)
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(recyclerView: RecyclerView) = SelectionHelpers(recyclerView)
    }
}
