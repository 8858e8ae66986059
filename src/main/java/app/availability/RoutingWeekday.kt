/*
 * Holds one weekday's routing hours as a day number, optional time slots and a closed flag, with a
 * deep copy and equality that skips slots for closed days.
 */
package app.availability

class RoutingWeekday(dayOfWeek: Int, slots:List<TimeSlot>?, isClose: Boolean): Cloneable {

    val dayOfWeek: Int
    var slots:List<TimeSlot>?=null
    var isClose:Boolean = false

    var isClosed: Boolean
        get() = isClose
        set(value) {
            isClose = value
        }

    init {
        this.dayOfWeek = dayOfWeek
        this.slots = slots
        this.isClose = isClose
    }

    /**
     * Each TimeSlot is copied through its own clone, so edits to the copy's slots leave this
     * object's slots alone; a null or empty list becomes null in the copy.
     */
    public override fun clone(): RoutingWeekday {
        var result:List<TimeSlot>? = null
        if (!slots.isNullOrEmpty()) {
            result = slots!!.map{
                it.clone()
            }.toList()
        }
        return RoutingWeekday(dayOfWeek, result, isClose)
    }

    override fun equals(obj: Any?): Boolean {
        if (obj == null || !(obj is RoutingWeekday)) {
            return false
        }

        val object1: RoutingWeekday = obj

        // slots are ignored for closed days
        if (isClose) {
            if (dayOfWeek == object1.dayOfWeek && isClose == object1.isClose) {
                return true
            }
        } else if (dayOfWeek == object1.dayOfWeek && slots == object1.slots && isClose == object1.isClose) {
            return true
        }
        // Reached when the fields differ, for example day 2 open against day 2 closed, and then
        // only identity can make the result true.
        return super.equals(obj)
    }

    override fun hashCode(): Int {
        var result = dayOfWeek.hashCode()
        // A closed day hashes its slots as 0, which keeps hashCode consistent with equals.
        result = 31 * result + (if (isClose) 0 else (slots?.hashCode() ?: 0))
        result = 31 * result + if (isClose) 1 else 0
        return result
    }

    override fun toString(): String {
        return "RoutingWeekday(dayOfWeek=$dayOfWeek, slots=$slots, isClose=$isClose)"
    }


}
