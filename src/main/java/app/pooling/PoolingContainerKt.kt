package app.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.descendants

/**
 * The holder is kept in a view tag under this id, so one holder lives with each view and is
 * dropped with it.
 */
private val holderTagKey = R.id.pooling_container_listener_holder_tag
private val poolingTagKey = R.id.is_pooling_container_tag

/**
 * Returns the listener holder stored in the view's tag, creating and attaching one if there is none yet.
 */
private fun getOrCreateHolder(view: View): PoolingContainerListenerHolder {
    // The cast expects only this file to store a value under holderTagKey; any other object there
    // throws ClassCastException.
    return view.getTag(holderTagKey) ?.let { it as PoolingContainerListenerHolder }
            ?: PoolingContainerListenerHolder()
                    .apply {
                        view.setTag(holderTagKey, this)
                    }
}

/**
 * Marks whether or not this [View] is a pooling container by storing the flag in a view tag.
 */
fun View.setPoolingContainer(value: Boolean) {
    setTag(poolingTagKey, value)
}

/**
 * Runs the release listeners of this view and of all views below it.
 */
fun View.runOnReleaseRecursively() {
    // allViews includes this view itself. A view without a holder gets an empty one attached as a
    // side effect.
    allViews.forEach { getOrCreateHolder(it).onRelease() }
}

/**
 * Runs the release listeners of the views below this group.
 */
fun ViewGroup.runOnReleaseForChildren() {
    // descendants leaves out the group itself, unlike runOnReleaseRecursively.
    descendants.forEach { getOrCreateHolder(it).onRelease() }
}
