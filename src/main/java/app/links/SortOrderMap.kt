package app.links

/** One user's remembered list orders, per binder; SortOrderPersistentUtils saves it as JSON. */
class SortOrderMap {
    private val binders: MutableMap<String, Entry> = HashMap()

    fun putBinderOrder(binderId: String, order: Order) {
        binders[binderId] = Entry(order)
    }

    fun getEntry(binderId: String?): Entry? = binders[binderId]

    fun getBinderOrder(binderId: String?): Entry? = getEntry(binderId)

    class Entry(val order: Order? = null) {
        fun getActionsOrder(): Order? = order
    }

    class Order {
        private var sortType: String? = null

        fun setSortType(type: String?) {
            sortType = type
        }

        fun getSortType(): String? = sortType

        fun getIdentifier(): String? = sortType
    }
}
