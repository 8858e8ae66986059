package meet

import app.api.ApiClient
import app.core.ClientFactory
import app.protocol.ApiRequest
import invite.MeetInvitees
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Schedules the meeting a meeting request agreed on: the board request's first session (topic,
 * agenda, times, settings) becomes a SCHEDULE_MEET request, then the invitees are invited to it.
 */
object MeetScheduleService {

    fun scheduleMeet(
        scope: CoroutineScope, request: JSONObject, invitees: MeetInvitees, transactionBinderId: String?,
        transactionSequence: Long, assigneeIdentifier: String,
        onSuccess: (String?) -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        val board = request.optJSONObject("board") ?: JSONObject()
        val session = board.optJSONArray("sessions")?.optJSONObject(0)?.optJSONObject("session") ?: JSONObject()
        val schedule = ApiRequest("SCHEDULE_MEET")
        schedule.put("topic", session.optString("topic", board.optString("name")))
        schedule.put("agenda", session.optString("agenda"))
        schedule.put("timezone", session.optString("timezone"))
        schedule.put("original_board_id", session.optString("original_board_id"))
        schedule.put("scheduled_start_time", session.optLong("scheduled_start_time"))
        schedule.put("scheduled_end_time", session.optLong("scheduled_end_time"))
        schedule.put("is_private", session.optBoolean("is_private"))
        schedule.put("is_password_protected", session.optBoolean("password_protected"))
        schedule.put("auto_recording", if (session.optBoolean("auto_recording")) "1" else "0")
        schedule.put("enable_waiting_room", board.optBoolean("enable_waiting_room"))
        schedule.put("is_flexible", true)
        schedule.put("transaction_board_id", transactionBinderId ?: "")
        schedule.put("transaction_sequence", transactionSequence)
        schedule.put("assignee", assigneeIdentifier)
        scope.launch {
            val client = ClientFactory.getApiClient()
            client.send(schedule, ApiClient.ResponseCallback { response, _ ->
                if (!response.isSuccess()) {
                    onFailure(response.getErrorCode(), response.getErrorMessage())
                    return@ResponseCallback
                }
                val meetBoardId = response.getData().getString("board_id")
                val invite = ApiRequest("MEET_INVITE")
                invite.put("board_id", meetBoardId)
                invite.put("user_ids", invitees.getUsers().map { it.getUserId() })
                invite.put("emails", invitees.getEmails())
                invite.put("phone_nums", invitees.getPhoneNumbers())
                client.send(invite, ApiClient.ResponseCallback { invited, _ ->
                    if (invited.isSuccess()) onSuccess(meetBoardId) else onFailure(invited.getErrorCode(), invited.getErrorMessage())
                })
            })
        }
    }
}
