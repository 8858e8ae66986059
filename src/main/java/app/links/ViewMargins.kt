package app.links

import android.view.View
import android.view.ViewGroup

/**
 * Sets the margins; an omitted margin keeps the current one, or 0 if
 * view.layoutParams is not ViewGroup.MarginLayoutParams.
 * Layout height and width parameters do not apply.
 */
fun View.setMargins(
    left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0,
) {
    // Reassigning layoutParams makes the view request a new layout, which changing the margins in
    // place would not. Other layout params become margin params of the same width and height.
    layoutParams = (layoutParams as? ViewGroup.MarginLayoutParams ?: ViewGroup.MarginLayoutParams(layoutParams)).also {
        it.setMargins(left, top, right, bottom)
    }
}

/** Java and Kotlin callers reach setMargins as ViewMargins.setMargins(view, left, top, right, bottom). */
object ViewMargins {
    @JvmStatic
    fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) =
        view.setMargins(left, top, right, bottom)
}

/** Sets the given margins of a view in a margin layout; the others keep their values. */
fun View.setMarginsOrKeep(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
}
