package com.belrazo.binder.ui.pageview.sign.dragrecyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import swipemenu.SwipeMenu
import swipemenu.SwipeMenuCreator

/**
 * A list whose rows can be reordered by dragging (after a long press, while enabled) and swiped
 * left to act on them: a swipe runs the first item of the row's swipe menu.
 */
class DragableRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    /**
     * Told of a drag: the moves (onItemMoved / onItemMove), the row picked up (onItemSelected /
     * onItemDragStart) and dropped (onItemClear / onItemDragEnd). A caller overrides one name of
     * each; the other forwards to it.
     */
    interface OnItemDragListener {
        /** Drag without the long press (a handle ...). */
        fun isDragEnabled(): Boolean = false
        /** No drag at all while this says so. */
        fun isDragBlocked(): Boolean = false
        fun onItemMoved(view: RecyclerView, viewHolder: ViewHolder, fromPos: Int, targetViewHolder: ViewHolder, toPos: Int, x: Int, y: Int) {
            onItemMove(view, viewHolder, fromPos, targetViewHolder, toPos, x, y)
        }
        fun onItemMove(parent: RecyclerView, dragViewHolder: ViewHolder, dragPos: Int, targetViewHolder: ViewHolder, targetPos: Int, scrollX: Int, scrollY: Int) {}
        fun onItemClear(view: RecyclerView, viewHolder: ViewHolder?) {
            onItemDragEnd(view, viewHolder)
        }
        fun onItemDragEnd(parent: RecyclerView, viewHolder: ViewHolder?) {}
        fun onItemSelected(viewHolder: ViewHolder?, actionState: Int) {
            onItemDragStart(viewHolder, viewHolder?.bindingAdapterPosition ?: NO_POSITION)
        }
        fun onItemDragStart(viewHolder: ViewHolder?, pos: Int) {}
    }

    fun interface OnSwipedMenuItemClickListener {
        fun onItemClick(position: Int, direction: Int, menu: SwipeMenu, index: Int)
    }

    private var longPressDragEnabled = false
    private var swipeEnabled = false
    private var menuCreator: SwipeMenuCreator? = null
    private var dragListener: OnItemDragListener? = null
    private var swipedListener: OnSwipedMenuItemClickListener? = null

    init {
        ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
                val drag = if (dragListener?.isDragBlocked() != true && (longPressDragEnabled || dragListener?.isDragEnabled() == true))
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
                val swipe = if (swipeEnabled && menuCreator != null) ItemTouchHelper.LEFT else 0
                return makeMovementFlags(drag, swipe)
            }

            override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

            override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
                dragListener?.onItemMoved(recyclerView, viewHolder, viewHolder.bindingAdapterPosition,
                    target, target.bindingAdapterPosition, 0, 0)
                return true
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                val menu = SwipeMenu()
                menuCreator?.create(menu)
                val position = viewHolder.bindingAdapterPosition
                val count = adapter?.itemCount ?: 0
                swipedListener?.onItemClick(position, direction, menu, 0)
                // A row the listener kept comes back into view.
                if (adapter?.itemCount == count) adapter?.notifyItemChanged(position)
            }

            override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                    dragListener?.onItemSelected(viewHolder, actionState)
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                dragListener?.onItemClear(recyclerView, viewHolder)
            }
        }).attachToRecyclerView(this)
    }

    fun setLongPressDragEnabled(enabled: Boolean) {
        longPressDragEnabled = enabled
    }

    fun setSwipeEnable(enabled: Boolean) {
        swipeEnabled = enabled
    }

    fun setMenuCreator(creator: SwipeMenuCreator?) {
        menuCreator = creator
    }

    fun setOnItemDragListener(listener: OnItemDragListener?) {
        dragListener = listener
    }

    fun setOnSwipedMenuItemClickListener(listener: OnSwipedMenuItemClickListener?) {
        swipedListener = listener
    }
}
