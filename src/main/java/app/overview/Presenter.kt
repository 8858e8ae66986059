package app.overview

/** The overview home presenter's contract with its screen. */
interface Presenter {
    fun attachView(view: OverviewView)

    /** Loads the lists; refresh skips the cached pages and waits for the service. */
    fun load(refresh: Boolean)

    fun onStart(data: Void?)

    fun onViewDetached()

    fun onDestroy()
}
