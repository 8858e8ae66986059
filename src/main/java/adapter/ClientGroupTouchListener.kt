package adapter

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the screen's parents from taking a touch that starts on a client group row, so a tap
 * reaches the list's selection; a drag longer than the touch slop is left to scrolling.
 */
class ClientGroupTouchListener(context: Context, private val recyclerView: RecyclerView) :
    RecyclerView.SimpleOnItemTouchListener() {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = e.y
                if (recyclerView.findChildViewUnder(e.x, e.y) != null) {
                    recyclerView.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_MOVE -> if (Math.abs(e.y - downY) > touchSlop) {
                recyclerView.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return false
    }
}
