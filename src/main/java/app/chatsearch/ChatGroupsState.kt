/*
 * Search state whose result is a map of named chat groups; the result counts as empty when that
 * map has no entries.
 */
package app.chatsearch

class ChatGroupsState(
    filterData: SearchFilterData,
    searchKey: String,
    updateBy: UpdateBy,

    val items: Map<String, ChatGroup>,
    val isArchived: Boolean = false
) : BaseSearchState(filterData, searchKey, updateBy) {

    override val isEmptyResult: Boolean
        get() = items.isEmpty()

    val groups: Map<String, ChatGroup> get() = items

}
