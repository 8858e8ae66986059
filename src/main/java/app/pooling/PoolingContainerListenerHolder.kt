package app.pooling

/**
 * Holds the release listeners attached to a View.
 */
internal class PoolingContainerListenerHolder {

    private val listeners = ArrayList<OnReleaseListener>()

    fun onRelease() {
        // Runs from last to first, so later entries are released before earlier ones.
        for (i in listeners.lastIndex downTo 0) {
            listeners[i].onRelease()
        }
    }

}
