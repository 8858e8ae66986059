package app.availability

/**
 * One open time range of a day in the routing / meeting-request availability, kept in the compact
 * "HHmmss" form ("093000" .. "173000"; "240000" is the end of the day) so that ranges compare as
 * strings. overlap is set by AvailabilityViewModel's check when the range runs into a neighbour.
 */
class TimeSlot(var startTime: String, var endTime: String) : Cloneable {

    var overlap: Boolean = false

    /** Same as startTime; the meeting-request screens read it under this name. */
    val start: String
        get() = startTime

    /** Same as endTime. */
    val end: String
        get() = endTime

    /**
     * 0 when the slot is valid, 1 when it does not start before it ends, 2 when it overlaps the
     * slot before or after it.
     */
    fun errorType(): Int {
        if (startTime >= endTime) {
            return 1
        }
        return if (overlap) 2 else 0
    }

    public override fun clone(): TimeSlot {
        val copy = TimeSlot(startTime, endTime)
        copy.overlap = overlap
        return copy
    }

    override fun equals(other: Any?): Boolean {
        return other is TimeSlot && other.startTime == startTime && other.endTime == endTime
    }

    override fun hashCode(): Int {
        return 31 * startTime.hashCode() + endTime.hashCode()
    }

    override fun toString(): String {
        return "TimeSlot($startTime-$endTime)"
    }
}
