package app.meet.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.Resource
import app.integration.api.ZoomApi
import app.integration.client.AccessTokenProvider
import app.pdfform.MeetInfo
import app.zoom.ZoomUserResponse
import com.google.gson.Gson
import model.CopyResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import zoom.ZoomAuth
import zoom.ZoomMeetingResponse
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The Zoom screens' view model (activity scoped): creates, starts, updates and deletes Zoom
 * meetings and reads the Zoom user's recording settings through the integration server's
 * ZoomApi, each call carrying the user's Zoom token. Every result goes REQUESTING, then COMPLETED
 * with the server's reply (also for a refused call, whose reply carries its code) or FAILED.
 */
class ZoomViewModel : ViewModel() {
    private val createMeetResult = MutableLiveData<Resource<ZoomMeetingResponse>>()
    private val startResult = MutableLiveData<Resource<ZoomMeetingResponse>>()
    private val updateResult = MutableLiveData<Resource<CopyResponse>>()
    private val deleteResult = MutableLiveData<Resource<CopyResponse>>()
    private val zoomUserResult = MutableLiveData<Resource<ZoomUserResponse>>()

    fun getCreateMeetResult(): LiveData<Resource<ZoomMeetingResponse>> = createMeetResult

    fun startResult(): LiveData<Resource<ZoomMeetingResponse>> = startResult

    fun updateResult(): LiveData<Resource<CopyResponse>> = updateResult

    fun deleteResult(): LiveData<Resource<CopyResponse>> = deleteResult

    fun getZoomUserResult(): LiveData<Resource<ZoomUserResponse>> = zoomUserResult

    /** The user's recording settings, as the edit screen reads them. */
    fun recordStatusResult(): LiveData<Resource<ZoomUserResponse>> = zoomUserResult

    /** Creates a Zoom meeting from the form (scheduled, meet type 2). */
    fun createMeet(meetInfo: MeetInfo, token: ZoomAuth.ZoomClientToken?) {
        send(createMeetResult, ZoomMeetingResponse::class.java, token) { auth ->
            api.createMeeting(auth, toBody(meetInfo))
        }
    }

    /** Creates an instant Zoom meeting (meet type 1) to be joined at once. */
    fun startMeet(meetInfo: MeetInfo, token: ZoomAuth.ZoomClientToken?) {
        send(startResult, ZoomMeetingResponse::class.java, token) { auth ->
            api.createMeeting(auth, toBody(meetInfo))
        }
    }

    /** Sends the edited form to the Zoom meeting the info's vendor meet id names. */
    fun updateMeet(meetInfo: MeetInfo, token: ZoomAuth.ZoomClientToken?) {
        send(updateResult, CopyResponse::class.java, token) { auth ->
            api.updateMeeting(auth, meetInfo.vendorMeetId ?: "", toBody(meetInfo))
        }
    }

    fun deleteMeet(meetingId: String?, token: ZoomAuth.ZoomClientToken?) {
        send(deleteResult, CopyResponse::class.java, token) { auth -> api.deleteMeeting(auth, meetingId ?: "") }
    }

    /** Reads the Zoom user (recording settings) the token belongs to. */
    fun loadUserInfo(token: ZoomAuth.ZoomClientToken?) {
        send(zoomUserResult, ZoomUserResponse::class.java, token) { auth -> api.getZoomUser(auth) }
    }

    private fun <T> send(
        result: MutableLiveData<Resource<T>>, type: Class<T>, token: ZoomAuth.ZoomClientToken?,
        call: (String) -> Call<T>
    ) {
        if (token == null) {
            // Without the user's Zoom link nothing can be asked of Zoom.
            result.value = Resource(Resource.Status.FAILED, 401, "no Zoom token")
            return
        }
        result.value = Resource(Resource.Status.REQUESTING)
        call(token.authorization).enqueue(object : Callback<T> {
            override fun onResponse(c: Call<T>, response: Response<T>) {
                // A refused call still answers its code in the body.
                val body = response.body() ?: response.errorBody()?.string()?.let {
                    runCatching { Gson().fromJson(it, type) }.getOrNull()
                }
                result.postValue(
                    if (body != null) Resource(body, Resource.Status.COMPLETED)
                    else Resource(Resource.Status.FAILED, response.code(), response.message())
                )
            }

            override fun onFailure(c: Call<T>, t: Throwable) {
                result.postValue(Resource(Resource.Status.FAILED, -1, t.message))
            }
        })
    }

    companion object {
        private val client = object : AccessTokenProvider<ZoomApi>() {
            override fun createService(): ZoomApi = retrofit.create(ZoomApi::class.java)
        }

        private val api: ZoomApi
            get() = client.getService()

        /** The Zoom meeting fields of the form: topic, type, start (UTC), minutes, zone, agenda, recording. */
        @JvmStatic
        fun toBody(info: MeetInfo): RequestBody {
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            utc.timeZone = TimeZone.getTimeZone("UTC")
            val json = JSONObject()
            json.put("topic", info.topic ?: "")
            json.put("type", info.meetType)
            info.startDate?.let { start ->
                json.put("start_time", utc.format(start))
                info.endDate?.let { end -> json.put("duration", (end.time - start.time) / 60_000L) }
            }
            info.timeZoneId?.let { json.put("timezone", it) }
            info.agenda?.let { json.put("agenda", it) }
            json.put("settings", JSONObject().put("auto_recording", info.recordType ?: "none")
                .put("waiting_room", info.isWaitingRoomEnabled))
            return json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        }
    }
}
