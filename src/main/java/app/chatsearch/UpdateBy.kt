package app.chatsearch

/**
 * Tracks what triggered the latest list update.
 */
class UpdateBy {
    var updateType = UPDATE_BY_CLIENT
        private set
    var updateIndex = 0

    /**
     * Each type change restarts updateIndex at 0.
     */
    fun resetUpdate(updateType: Int) {
        this.updateType = updateType
        updateIndex = 0
    }

    /** A change of the given type; repeated changes of one type count up updateIndex. */
    fun setUpdate(updateType: Int) {
        if (this.updateType == updateType) updateIndex++ else resetUpdate(updateType)
    }

    fun markChanged(updateType: Int) = setUpdate(updateType)

    fun setStatus(updateType: Int) = resetUpdate(updateType)

    companion object {
        const val UPDATE_BY_CLIENT = 0
        const val UPDATE_BY_SERVER = 2
    }
}
