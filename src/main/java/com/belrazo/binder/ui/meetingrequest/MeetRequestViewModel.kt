package com.belrazo.binder.ui.meetingrequest

import app.contacts.ContactItem
import app.model.Transaction
import app.model.User
import com.belrazo.binder.ui.action.ActionSteps
import com.belrazo.binder.ui.action.BaseActionViewModel
import org.json.JSONArray
import org.json.JSONObject
import schedule.DateAvailability
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The editor of a meeting request (type 40): the assignee picks a time for a meeting of the given
 * length with the participants, from the days and time slots offered (availabilities). The
 * request's settings travel in the transaction's custom data.
 */
class MeetRequestViewModel : BaseActionViewModel() {

    /** What the meeting is: its length in minutes, who joins, who hosts it and who asked for it. */
    class MeetRequest {
        var duration: Int = 30
        val participants: MutableList<ContactItem<*>> = ArrayList()
        var host: User? = null
        var organizer: User? = null
    }

    val meetRequest = MeetRequest()

    /** The days and time slots the assignee may pick from. */
    var availabilities: List<DateAvailability> = emptyList()

    init {
        flowConfig.type = 40
        flowConfig.actionType = 40
    }

    override fun prepareAction() {
        flowConfig.customData = customData().toString()
        ActionSteps.generateSteps(this) {
            it.add(Transaction.ApprovalAction("1", "branding", "Schedule", "", "", false, false, false, "ACTION_TYPE_SCHEDULE"))
        }
    }

    /** The request as stored with the transaction. */
    fun customData(): JSONObject {
        val json = JSONObject()
        json.put("duration", meetRequest.duration)
        val ids = JSONArray()
        for (item in meetRequest.participants) {
            (item.data as? User)?.userId?.let { ids.put(it) }
        }
        json.put("participants", ids)
        meetRequest.host?.userId?.let { json.put("host", it) }
        meetRequest.organizer?.userId?.let { json.put("organizer", it) }
        val days = JSONArray()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        for (availability in availabilities) {
            days.put(JSONObject().put("date", format.format(availability.date)).put("slots", JSONArray(availability.timeSlots)))
        }
        json.put("availabilities", days)
        return json
    }
}
