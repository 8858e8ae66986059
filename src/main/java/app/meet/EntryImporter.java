/*
 * Sends an upload request for an annotation entry to the server and can cancel the most recent
 * one. upload checks its inputs, then builds an ApiRequest from the thumbnail's id and session key
 * plus the destination board and entry ids. It tags the request with a fresh random id and passes
 * the server's status to the optional callback. The request id is the only state shared with
 * cancel. Each upload overwrites it, so cancel reaches only the last request sent.
 */
package app.meet;

import app.util.StringUtils;

import com.belrazo.util.Log;

import app.model.Annotation;
import app.model.EmptyAnnotation;
import app.model.User;

import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EntryImporter implements MediaHandler {
    private static final String LOG_TAG = "i8";
    private User user;
    private Map<String, EmptyAnnotation> annotations = new HashMap<>();
    private ApiClient apiClient;
    private String requestId;
    private Observer observer;

    public EntryImporter() {
        apiClient = ClientFactory.getClient();
    }

    @Override
    public void start(User user, Observer observer) {
        this.user = user;
        this.observer = observer;
    }

    @Override
    public void upload(EmptyAnnotation thumbnail, final Annotation entry,
                       final String destBinderId, final ResultCallback<Void> callback) {
        // Invalid input is only logged. The method returns without calling the callback, so a
        // caller waiting on it never hears back.
        if (thumbnail == null || entry == null) {
            Log.w(LOG_TAG, "<agent> or <entry> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(LOG_TAG, "<destBinderId> cannot be empty!");
            return;
        }

        // Send AGENT_REQUEST_UPLOAD_RESOURCE to server.
        final ApiRequest req = new ApiRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        // Stored in the field so cancelPendingUpload can find this request later. A second upload
        // replaces it.
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setResourceId(thumbnail.getId());
        req.setSessionKey(thumbnail.getSessionKey());
        req.put("board_id", destBinderId);
        req.put("entry_id", entry.getId());

        Log.i(LOG_TAG, "importEntryTo(), req={}", req);

        apiClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, final String originalRequestId) {
                // Any status other than SUCCESS is passed on as the response's error code and
                // message. With a null callback the reply is ignored.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    /**
     * Cancels by the stored id and then clears it, so a second cancel, or a cancel before any
     * upload, does nothing.
     */
    private void cancelPendingUpload() {
        if (!StringUtils.isEmpty(requestId)) {
            apiClient.cancel(requestId);
            requestId = null;
        }
    }

    @Override
    public void cancel() {
        cancelPendingUpload();
    }
}
