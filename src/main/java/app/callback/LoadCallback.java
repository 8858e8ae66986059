package app.callback;

import app.api.ApiClient;
import app.model.BinderEntity;
import app.protocol.ApiResponse;

/**
 * Turns the answer to a resource fetch into the calls of a DownloadCallback: the local path on
 * success, the error code and message on failure.
 */
public class LoadCallback implements ApiClient.ResponseCallback {
    private final String key;
    private final BinderEntity.DownloadCallback callback;

    public LoadCallback(String key, BinderEntity.DownloadCallback callback) {
        this.key = key;
        this.callback = callback;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void onResponse(ApiResponse resp, String requestId) {
        onLoad(resp, requestId);
    }

    public void onLoad(ApiResponse resp, String requestId) {
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            String path = resp.getData().getString("path");
            long size = resp.getData().getLong("size");
            callback.onProgress(requestId, size, size);
            callback.onDownloadProgress(requestId, size, size);
            callback.onCompleted(requestId, path);
            callback.onComplete(requestId, path);
            callback.onDownloaded(requestId, path);
            callback.onSuccess(requestId, path);
            callback.onDownloadSucceeded(requestId, path);
            callback.onDownloadComplete(requestId, path);
        } else {
            callback.onFailed(requestId, resp.getErrorCode(), resp.getErrorMessage());
            callback.onError(requestId, resp.getErrorCode(), resp.getErrorMessage());
            callback.onDownloadFailed(requestId, resp.getErrorCode(), resp.getErrorMessage());
            callback.onDownloadError(requestId, resp.getErrorCode(), resp.getErrorMessage());
        }
    }
}
