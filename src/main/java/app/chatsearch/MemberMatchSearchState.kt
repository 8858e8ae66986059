/*
 * Search state carrying plain chat results next to chats matched by member, plus an isLoadMore
 * flag.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatWrapper

class MemberMatchSearchState(
    filterData: SearchFilterData,
    searchKey: String,
    updateBy: UpdateBy,
    val chats: List<ChatWrapper>,
    val memberMatchedChats: List<ChatWrapper>,
    val isLoadMore: Boolean = false
) : BaseSearchState(filterData, searchKey, updateBy) {

    /**
     * Empty only when both lists are empty.
     */
    override val isEmptyResult: Boolean
        get() = chats.isEmpty() && memberMatchedChats.isEmpty()

    /**
     * Same list as memberMatchedChats under a shorter name.
     */
    val members: List<ChatWrapper> get() = memberMatchedChats
}
