/*
 * Sends an UPDATE_APP_STATISTICS request carrying the given stats string through the app's shared
 * ApiClient. It turns the asynchronous reply into a ResultCallback outcome: Boolean.TRUE on
 * success, or the response's error code and message on failure.
 */
package app.meet;

import com.belrazo.util.Log;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.core.ClientFactory;
import app.api.ApiClient;

import java.util.UUID;

public class AppInteractorImpl implements AvailabilityChecker {

    /**
     * Taken once from ClientFactory at construction; if that was null, every checkAvailable call
     * throws IllegalStateException.
     */
    private final ApiClient sdk;

    public AppInteractorImpl() {
        sdk = ClientFactory.getApiClient();
    }

    @Override
    public void checkAvailable(String appStats, final ResultCallback<Boolean> callback) {
        Log.d("AppInteractorImpl", "updateAppStatistics()");
        if (sdk == null) throw new IllegalStateException("The SDK must not be null");

        ApiRequest req = new ApiRequest("UPDATE_APP_STATISTICS");
        // A new random UUID for every call.
        req.setRequestId(UUID.randomUUID().toString());
        req.addArg("app_stats", appStats);

        Log.v("AppInteractorImpl", "updateAppStatistics(), req={}", req);
        sdk.send(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response, String req2) {
                Log.d("AppInteractorImpl", "updateAppStatistics, response={}", response.toString());
                if (response.isSuccess()) {
                    // A null callback is allowed; the reply is then only logged.
                    if (callback != null) {
                        callback.onSuccess(Boolean.TRUE);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

}
