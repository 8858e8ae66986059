package app.chatsearch

interface ModeDataListener {
    /**
     * When callers omit reserveSelectedData, it is false.
     */
    fun onModeDataUpdated(state: BaseSearchState, reserveSelectedData: Boolean = false)
}
