package app.sort

/**
 * The orders an action list can be sorted by. The index is the position of the option in the
 * sort menu: 0 alphabetical, 1 due date, 2 creation date.
 */
enum class SortType {
    ALPHABETICALLY,
    DUE_DATE,
    CREATION_TIME;

    companion object {
        /** An index outside the menu falls back to creation time. */
        @JvmStatic
        fun getTypeByIndex(index: Int): SortType = entries.getOrElse(index) { CREATION_TIME }
    }
}
