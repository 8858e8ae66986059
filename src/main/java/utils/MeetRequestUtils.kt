package utils

import app.model.BinderTransaction
import com.google.gson.Gson
import event.ActionEvent
import java.text.SimpleDateFormat
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import meetrequest.MeetRequestDetails
import schedule.DateAvailability

/** What follows the steps of a meeting request. */
object MeetRequestUtils {

    /**
     * The request as kept in its custom data (the editor's MeetRequestViewModel.customData): the
     * meeting's details (its length in minutes as milliseconds, its organizer and participants)
     * and the days offered with their "HHmmss" start times.
     */
    @JvmStatic
    fun parse(customData: String?): Pair<MeetRequestDetails, List<DateAvailability>> {
        val data = if (customData.isNullOrEmpty()) JSONObject() else JSONObject(customData)
        val ids = data.optJSONArray("participants") ?: JSONArray()
        val participants = JSONArray()
        for (i in 0 until ids.length()) participants.put(JSONObject().put("user_id", ids.optString(i)))
        val details = JSONObject().put("duration", data.optLong("duration") * 60_000L).put("participants", participants)
        data.optString("organizer").takeIf { it.isNotEmpty() }?.let { details.put("owner", JSONObject().put("user_id", it)) }
        val days = ArrayList<DateAvailability>()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val offered = data.optJSONArray("availabilities") ?: JSONArray()
        for (i in 0 until offered.length()) {
            val day = offered.getJSONObject(i)
            val slots = day.optJSONArray("slots") ?: JSONArray()
            days.add(DateAvailability(format.parse(day.getString("date"))!!, (0 until slots.length()).map { slots.getString(it) }))
        }
        return Pair(Gson().fromJson(details.toString(), MeetRequestDetails::class.java), days)
    }

    /** The request's meeting is scheduled: the screens showing the request reload it. */
    @JvmStatic
    fun onMeetScheduled(transaction: BinderTransaction) {
        EventBus.getDefault().post(ActionEvent(transaction, 221))
    }
}
