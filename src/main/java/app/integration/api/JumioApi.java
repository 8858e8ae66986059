/*
 * Retrofit endpoints for the Jumio integration: two POST calls that send a body the caller builds,
 * and one GET for inputs. Each call passes the caller's Authorization value as given and returns a
 * Call that the caller must execute or enqueue.
 */
package app.integration.api;

import model.ActionResponse;
import model.InputsResponse;
import model.TransactionResponse;

import network.ApiService;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface JumioApi extends ApiService {
    /**
     * Invoke a transaction.
     *
     * @param authorization auth token
     */
    @POST("integration/apps/jumio/apis/transaction/invoke")
    Call<TransactionResponse> invokeTransaction(@Header("Authorization") String authorization,
                                                @Body RequestBody body);

    /**
     * Get jumio's inputs.
     *
     * @param authorization auth token
     */
    @GET("integration/apps/jumio/inputs")
    Call<InputsResponse> getInputs(@Header("Authorization") String authorization);

    /**
     * Same shape as invokeTransaction, but it targets the action endpoint and parses the reply
     * into ActionResponse.
     */
    @POST("integration/apps/jumio/apis/action/invoke")
    Call<ActionResponse> invokeAction(@Header("Authorization") String authorization,
                                      @Body RequestBody body);
}
