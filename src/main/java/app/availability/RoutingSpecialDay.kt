/*
 * Holds a routing exception for a date range: a start date, an optional end date, optional time
 * slots and a closed flag. Equality and hashing ignore slots on closed entries, so two closed
 * entries with the same dates match even when their slot lists differ.
 */
package app.availability

class RoutingSpecialDay(startDate: String, endDate: String?, slots:List<TimeSlot>?, isClose: Boolean) {
    /**
     * The setter is renamed on the JVM because the explicit setStartDate below would otherwise
     * clash with the accessor generated for this property; getStartDate is renamed for the same
     * reason.
     */
    @set:JvmName("assignStartDate")
    var startDate: String
    @set:JvmName("assignEndDate")
    var endDate:String?=null
    var slots:List<TimeSlot>?=null
    var isClose:Boolean = false

    /**
     * Alias of isClose: reading or writing either one uses the same stored flag.
     */
    var isClosed: Boolean
        get() = isClose
        set(value) {
            isClose = value
        }

    init {
        this.startDate = startDate
        this.endDate = endDate
        this.slots = slots
        this.isClose = isClose
    }

    fun setStartDate(dayOfWeek: String) {
        this.startDate = dayOfWeek;
    }

    @JvmName("getStartDate1")
    fun getStartDate(): String {
        return this.startDate;
    }

    fun setEndDate(endDate: String?) {
        this.endDate = endDate;
    }

    @JvmName("getEndDate1")
    fun getEndDate(): String? {
        return this.endDate;
    }

    override fun equals(obj: Any?): Boolean {
        if (obj == null || !(obj is RoutingSpecialDay)) {
            return false
        }

        val object1: RoutingSpecialDay = obj

        // slots are ignored for closed days
        if (isClose) {
            if (startDate == object1.startDate && endDate == object1.endDate && isClose == object1.isClose) {
                return true
            }
        } else if (startDate == object1.startDate && endDate == object1.endDate && slots == object1.slots && isClose == object1.isClose) {
            return true
        }
        // Any case not matched above falls back to identity comparison, so an open entry and a
        // closed entry with the same dates are unequal unless they are the same object.
        return super.equals(obj)
    }

    override fun hashCode(): Int {
        var result = startDate.hashCode()
        result = 31 * result + (endDate?.hashCode() ?: 0)
        // Slots contribute 0 when closed, mirroring equals, so equal closed entries with different
        // slots still hash alike.
        result = 31 * result + (if (isClose) 0 else (slots?.hashCode() ?: 0))
        result = 31 * result + if (isClose) 1 else 0
        return result
    }

    override fun toString(): String {
        return "RoutingSpecialDay(startDate=$startDate, endDate=$endDate, slots=$slots, isClose=$isClose)"
    }
}
