package app.chatsearch

abstract class BaseSearchState(
    val filterData: SearchFilterData,
    val searchKey: String,
    private val updateBy: UpdateBy
) {
    /**
     * Only UPDATE_BY_SERVER counts as a server update. Any other type reads as false.
     */
    val isUpdatedByServer: Boolean
        get() = updateBy.updateType == UpdateBy.UPDATE_BY_SERVER

    abstract val isEmptyResult: Boolean

    fun cannotSearch() = filterData.canSearch().not()

    fun hasSearchKey() = searchKey.isNotEmpty()

    val key: String get() = searchKey
    val filter: SearchFilterData get() = filterData
    val isSearchMode: Boolean get() = hasSearchKey()
    val isFiltered: Boolean get() = cannotSearch()

    /** The status row under the list: shown while searching, filtering or when nothing matched. */
    fun hasFooter() = isSearchMode || isFiltered || isEmptyResult
}
