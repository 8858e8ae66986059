/*
 * Retrofit endpoints for meeting requests: both POST a body the caller builds, with the given
 * Authorization header.
 */
package app.integration.api;

import model.MeetingResponse;
import model.TimeslotsResponse;

import network.ApiService;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface MeetingRequestApi extends ApiService {
    /**
     * Timeslot criteria travel in the request body, not in the URL.
     */
    @POST("integration/meeting-request/query-timeslots")
    Call<TimeslotsResponse> queryTimeslots(@Header("Authorization") String authorization,
                                           @Body RequestBody body);

    @POST("integration/meeting-request/meetings")
    Call<MeetingResponse> scheduleMeeting(@Header("Authorization") String authorization,
                                          @Body RequestBody body);
}
