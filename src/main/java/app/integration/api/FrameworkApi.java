package app.integration.api;

import model.CopyResponse;
import model.InvocationResponse;

import network.ApiService;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * API to access framework invocation.
 */
public interface FrameworkApi extends ApiService {

    /**
     * Invoke a function.
     *
     * @param authorization Auth token
     * @param app_id        App id
     * @param body          Request body
     */
    @POST("integration/framework/v1/apps/{app_id}/functions/action/invocations")
    Call<InvocationResponse> invokeFunction(@Header("Authorization") String authorization,
                                            @Path("app_id") String app_id,
                                            @Body RequestBody body);

    /**
     * Get connection by auth id.
     *
     * @param authorization Auth token
     * @param auth_id       The auth id
     */
    @GET("integration/framework/v1/connections/{auth_id}")
    Call<CopyResponse> getConnection(@Header("Authorization") String authorization,
                                     @Path("auth_id") String auth_id);

}
