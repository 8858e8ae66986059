package com.belrazo.binder.ui.meetingrequest

import app.availability.AvailabilityViewModel
import app.contacts.ContactItem
import app.integration.api.MeetingRequestApi
import app.integration.client.AccessTokenProvider
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.Transaction
import app.model.User
import com.belrazo.binder.ui.action.ActionSteps
import com.belrazo.binder.ui.action.BaseActionViewModel
import org.json.JSONArray
import org.json.JSONObject
import schedule.DateAvailability
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import model.TimeslotsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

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
            it.add(Transaction.ApprovalAction("1", "branding", "Confirm", "", "", false, false, false, "ACTION_TYPE_CONFIRM"))
        }
    }

    /**
     * Asks the meeting-request service for the free start times ("HHmmss") of days from that day
     * on, for a meeting of the request's length, worked out from the signed-in user's (the
     * host's) saved availability; answers them by "yyyy-MM-dd" (empty when the service fails).
     */
    fun queryTimeslots(from: Date, days: Int, onResult: (Map<String, List<String>>) -> Unit) {
        val session = SessionManager.getInstance()
        val availability = session.getTag(AvailabilityViewModel.TAG_NAME)?.value
            ?.let { JSONObject(it) } ?: JSONObject().put("week", JSONArray())
        val body = JSONObject()
            .put("host", session.userId)
            .put("availability", availability)
            .put("from", SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone(availability.optString("timezone", TimeZone.getDefault().id))
            }.format(from))
            .put("days", days)
            .put("duration", meetRequest.duration)
        SessionManager.requestAccessToken(object : ResultCallback<String> {
            override fun onSuccess(token: String?) {
                meetingRequests.getService().queryTimeslots("Bearer $token",
                    body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .enqueue(object : Callback<TimeslotsResponse> {
                        override fun onResponse(c: Call<TimeslotsResponse>, r: Response<TimeslotsResponse>) {
                            val byDate = LinkedHashMap<String, List<String>>()
                            r.body()?.data?.timeslots?.forEach { byDate[it.date] = it.slots ?: emptyList() }
                            onResult(byDate)
                        }

                        override fun onFailure(c: Call<TimeslotsResponse>, t: Throwable) {
                            onResult(emptyMap())
                        }
                    })
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                onResult(emptyMap())
            }
        })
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

    companion object {
        /** The integration server's meeting-request service (base URL: AccessTokenProvider.baseUrl). */
        private val meetingRequests = object : AccessTokenProvider<MeetingRequestApi>() {
            override fun createService(): MeetingRequestApi =
                retrofit.create(MeetingRequestApi::class.java)
        }
    }
}
