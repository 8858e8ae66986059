package interactor;

import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import com.belrazo.meetsdk.ApiCallback;

/** Sends one request of the flow interactors through the core client and reports its answer. */
final class CoreRequests {

    private CoreRequests() {
    }

    static ApiRequest request(String type, String objectId, String requestId) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(requestId != null ? requestId : UUID.randomUUID().toString());
        req.setObjectId(objectId);
        return req;
    }

    /** Answers callback (when not null) with the response, or with its error code and message. */
    static void send(ApiRequest req, ApiCallback<ApiResponse> callback) {
        ApiClient client = ClientFactory.getApiClient();
        client.send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onCompleted(resp);
            else callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    /** The same, for a request whose answer carries nothing the caller reads. */
    static void sendVoid(ApiRequest req, ApiCallback<Void> callback) {
        send(req, new ApiCallback<ApiResponse>() {
            @Override
            public void onCompleted(ApiResponse result) {
                if (callback != null) callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }
}
