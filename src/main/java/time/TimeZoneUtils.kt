package time

import java.util.TimeZone

object TimeZoneUtils {
    /** The id of this device's time zone, such as "America/New_York". */
    @JvmStatic
    fun getDefaultTimezoneId(): String = TimeZone.getDefault().id
}
