package app.schedule

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * The details an action (a meeting request) keeps in its custom data: how long the meeting runs,
 * its time zone, who asks for it and who takes part.
 */
class ActionDetailsModel {
    /** Meeting length in milliseconds. */
    var duration: Long = 0
    var timeZone: String? = null
    var owner: Participant? = null
    var participants: List<Participant>? = null
    /** Set once the request is scheduled (status 30): the meet it became. */
    var meetingSettings: MeetingSettings? = null

    class MeetingSettings {
        var meetId: String? = null
    }

    class Participant {
        var userId: String? = null
        var name: String? = null
        var email: String? = null
        var phoneNumber: String? = null
    }

    companion object {
        /** Empty details when the custom data is missing or not the details' JSON. */
        @JvmStatic
        fun fromJson(json: String?): ActionDetailsModel {
            if (json.isNullOrEmpty()) return ActionDetailsModel()
            return try {
                Gson().fromJson(json, ActionDetailsModel::class.java) ?: ActionDetailsModel()
            } catch (e: JsonSyntaxException) {
                ActionDetailsModel()
            }
        }
    }
}
