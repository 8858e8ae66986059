/*
 * Receives search state changes; onDataChanged and onChatGroupsUpdated forward to
 * onModeDataUpdated by default.
 */
package app.chatsearch

interface ModeDataListener {
    fun onModeDataUpdated(state: BaseSearchState, reserveSelectedData: Boolean = false)

    fun onDataChanged(state: BaseSearchState, reserveSelectedData: Boolean = false) =
        onModeDataUpdated(state, reserveSelectedData)

    /**
     * Group updates always pass reserveSelectedData as false.
     */
    fun onChatGroupsUpdated(state: ChatGroupsState) = onModeDataUpdated(state)
}
