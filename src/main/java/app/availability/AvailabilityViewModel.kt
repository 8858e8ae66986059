package app.availability

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import accounts.CalendarAccount
import accounts.GoogleCalendarAccount
import accounts.OutlookCalendarAccount
import app.data.Resource
import app.meet.ResultCallback
import app.meet.SessionManager
import calendar.TimeZoneInfo
import com.belrazo.binder.ui.action.CommitStatus
import com.talmelor.central.auth.AuthProvider
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The meeting-request availability of the signed-in user, shared by the availability screens of
 * one activity: weekly hours, special days (dates with other hours or closed), the time zone they
 * are in and the buffer kept between meetings. It is kept on the user as the tag
 * "meet_request_availability" (JSON), which the meeting-request service reads to offer slots.
 */
class AvailabilityViewModel : ViewModel() {
    /** Special days are kept as "yyyy-MM-dd" dates. */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    val weekDays: MutableList<RoutingWeekday> = ArrayList()
    val specialDays: MutableList<RoutingSpecialDay> = ArrayList()
    val availabilities: Collection<RoutingSpecialDay>
        get() = specialDays

    var timeZone: TimeZoneInfo? = null
        private set
    /** Buffer minutes between meetings; 0 is none. */
    var duration: Long = 0L
        private set
    var editingAvailability: RoutingSpecialDay? = null
        private set

    val weekChanged = MutableLiveData<Int>()
    val specialHoursChanged = MutableLiveData<Int>()
    val actionState = MutableLiveData<CommitStatus>()
    val syncState = MutableLiveData<Resource<*>>()
    val syncCompleted = MutableLiveData<Resource<*>>()
    val saveStatus = MutableLiveData<Int>()

    private var loaded: String? = null

    /** Reads the saved availability; a user without one gets Monday to Friday, 9 to 5. */
    fun load() {
        if (loaded != null) return
        val tag = SessionManager.getInstance().getTag(TAG_NAME)
        val json = tag?.value
        weekDays.clear()
        specialDays.clear()
        if (json.isNullOrEmpty()) {
            for (day in 0..6) {
                val open = day in 1..5
                weekDays.add(RoutingWeekday(day, if (open) listOf(TimeSlot("090000", "170000")) else null, !open))
            }
            timeZone = TimeZoneInfo(TimeZone.getDefault().id)
            duration = 0L
        } else {
            fromJson(JSONObject(json))
        }
        loaded = toJson().toString()
        weekChanged.value = 1
        specialHoursChanged.value = 1
    }

    fun setTimeZone(tz: TimeZoneInfo?) {
        if (tz != null) timeZone = tz
    }

    fun setDuration(minutes: Long) {
        duration = minutes
    }

    fun setEditingSpecialDay(day: RoutingSpecialDay?) {
        editingAvailability = day
    }

    /** The week the editor hands back replaces the saved one. */
    fun setWeekDays(days: List<RoutingWeekday>) {
        weekDays.clear()
        weekDays.addAll(days)
        weekChanged.value = 1
    }

    /** Something changed since it was read, and every open day has valid, non-overlapping hours. */
    fun canSave(): Boolean {
        if (loaded == null || toJson().toString() == loaded) return false
        return weekDays.all { it.isClosed || (it.slots.orEmpty().isNotEmpty() && validSlots(it.slots!!)) } &&
            specialDays.all { isValid(it) }
    }

    fun save() {
        actionState.value = CommitStatus.COMMITTING
        val json = toJson().toString()
        SessionManager.getInstance().setStoredValue(TAG_NAME, json, object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                loaded = json
                actionState.value = CommitStatus.COMMITTED
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                actionState.value = CommitStatus.FAILED
            }
        })
    }

    /** A first slot of a day: 9 to 5. */
    fun createTimeSlot(): TimeSlot = TimeSlot("090000", "170000")

    /**
     * Adds a one-hour slot an hour after the last one ends (cut at the end of the day); null when
     * the day has no room left.
     */
    fun addTimeSlot(slots: MutableList<TimeSlot>): TimeSlot? {
        if (slots.isEmpty()) return createTimeSlot().also { slots.add(it) }
        val lastEnd = slots.last().endTime.toInt()
        val start = lastEnd + 10000
        if (start >= 240000) return null
        val end = minOf(start + 10000, 240000)
        val slot = TimeSlot(String.format(Locale.US, "%06d", start), String.format(Locale.US, "%06d", end))
        slots.add(slot)
        setTimeSlots(slots)
        return slot
    }

    /** Marks each slot that runs into the one before it. */
    fun setTimeSlots(slots: List<TimeSlot>) {
        for (i in slots.indices) {
            slots[i].overlap = i > 0 && slots[i].startTime < slots[i - 1].endTime
        }
    }

    /** A closed day is valid; an open one needs slots, each starting before it ends, none overlapping. */
    fun isValid(day: RoutingSpecialDay): Boolean {
        if (day.isClosed) return true
        val slots = day.slots ?: return false
        return slots.isNotEmpty() && validSlots(slots)
    }

    /** Keeps the special day, in date order. */
    fun saveAvailability(day: RoutingSpecialDay) {
        specialDays.remove(day)
        specialDays.add(day)
        specialDays.sortBy { it.startDate }
        editingAvailability = null
        specialHoursChanged.value = 1
    }

    fun saveNewAvailability(day: RoutingSpecialDay) {
    }

    fun getAccount(provider: AuthProvider): CalendarAccount? = when (provider) {
        AuthProvider.GOOGLE -> GoogleCalendarAccount.instance.account
        AuthProvider.OUTLOOK -> OutlookCalendarAccount.instance.account
        else -> null
    }

    /** A calendar was disconnected (or connected): the screens redraw their account rows. */
    fun onCalendarChanged() {
        syncState.value = Resource<Any>(Resource.Status.COMPLETED)
        syncCompleted.value = Resource<Any>(Resource.Status.COMPLETED)
    }

    private fun validSlots(slots: List<TimeSlot>): Boolean {
        setTimeSlots(slots)
        return slots.all { it.errorType() == 0 }
    }

    private fun slotsJson(slots: List<TimeSlot>?): JSONArray {
        val a = JSONArray()
        slots?.forEach { a.put(JSONObject().put("start", it.startTime).put("end", it.endTime)) }
        return a
    }

    private fun slotsOf(a: JSONArray?): List<TimeSlot> {
        val out = ArrayList<TimeSlot>()
        if (a != null) for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            out.add(TimeSlot(o.getString("start"), o.getString("end")))
        }
        return out
    }

    fun toJson(): JSONObject {
        val week = JSONArray()
        for (d in weekDays) {
            week.put(JSONObject().put("day", d.dayOfWeek).put("closed", d.isClosed).put("slots", slotsJson(d.slots)))
        }
        val special = JSONArray()
        for (d in specialDays) {
            special.put(JSONObject().put("start", d.startDate).put("end", d.endDate ?: d.startDate)
                .put("closed", d.isClosed).put("slots", slotsJson(d.slots)))
        }
        return JSONObject().put("timezone", timeZone?.zoneId ?: TimeZone.getDefault().id)
            .put("buffer", duration).put("week", week).put("special", special)
    }

    private fun fromJson(o: JSONObject) {
        timeZone = TimeZoneInfo(o.optString("timezone", TimeZone.getDefault().id))
        duration = o.optLong("buffer", 0L)
        val week = o.optJSONArray("week") ?: JSONArray()
        for (i in 0 until week.length()) {
            val d = week.getJSONObject(i)
            weekDays.add(RoutingWeekday(d.getInt("day"), slotsOf(d.optJSONArray("slots")), d.optBoolean("closed")))
        }
        val special = o.optJSONArray("special") ?: JSONArray()
        for (i in 0 until special.length()) {
            val d = special.getJSONObject(i)
            specialDays.add(RoutingSpecialDay(d.getString("start"), d.optString("end"),
                slotsOf(d.optJSONArray("slots")), d.optBoolean("closed")))
        }
    }

    companion object {
        const val TAG_NAME = "meet_request_availability"
    }
}
