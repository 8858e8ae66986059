/*
 * Retrofit endpoints for the Zoom integration: read the current user, and create, update or delete
 * meetings. Each call carries the Authorization value the caller supplies.
 */
package app.integration.api;

import model.CopyResponse;
import zoom.ZoomMeetingResponse;
import app.zoom.ZoomUserResponse;

import network.ApiService;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ZoomApi extends ApiService {
    @GET("integration/zoom/me")
    Call<ZoomUserResponse> getZoomUser(@Header("Authorization") String authorization);

    /**
     * The meeting id fills the path segment, which Retrofit URL-encodes by default.
     */
    @DELETE("integration/zoom/meetings/{meeting_id}")
    Call<CopyResponse> deleteMeeting(@Header("Authorization") String authorization, @Path("meeting_id") String meeting_id);

    @POST("integration/zoom/meetings")
    Call<ZoomMeetingResponse> createMeeting(@Header("Authorization") String authorization, @Body RequestBody body);

    /**
     * Uses PUT with a body the caller builds; the reply parses as CopyResponse, the same as
     * delete.
     */
    @PUT("integration/zoom/meetings/{meeting_id}")
    Call<CopyResponse> updateMeeting(@Header("Authorization") String authorization, @Path("meeting_id") String meeting_id, @Body RequestBody body);
}
