package interactor;

import android.location.Location;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.model.BinderFile;
import app.model.BinderObject;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import com.belrazo.meetsdk.ApiCallback;
import core.ResponseCallback;
import model.BinderFolder;
import response.ImportResponse;
import sdk.SdkCallbacks;

/**
 * File imports through the core client as "IMPORT_FILE" requests. Every import is async: its
 * answer is kept until waitForResponse asks for it, or handed at once to a callback already waiting.
 */
public class FileImportInteractorImpl implements FileImportInteractor {

    private BinderObject binder;
    private SdkCallbacks.FileEventListener listener;
    private ImportListener importListener;
    private final Map<String, ResponseCallback> waiting = new HashMap<>();
    private final Map<String, ImportResponse> answered = new HashMap<>();
    private boolean cleaned;

    @Override
    public void init(BinderObject binder) {
        this.binder = binder;
    }

    @Override
    public void setListener(String scope, SdkCallbacks.FileEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImportListener(ImportListener listener) {
        this.importListener = listener;
    }

    @Override
    public ImportResponse importUriFile(String requestId, BinderFolder folder, Uri uri, String name, boolean notify,
                                        String extra, UploadCallback<BinderFile> callback) {
        ApiRequest req = request(requestId, "uri", folder, name, notify);
        req.addParam("uri", uri != null ? uri.toString() : null);
        return start(req, name, callback);
    }

    @Override
    public ImportResponse importLocalFile(String requestId, BinderFolder folder, String path, String name,
                                          boolean notify, String extra, UploadCallback<BinderFile> callback) {
        return start(request(requestId, "local", folder, name, notify).addParam("path", path), name, callback);
    }

    @Override
    public ImportResponse createImageFile(String requestId, BinderFolder folder, String path, String name, int width,
                                          int height, int orientation, Location location, boolean notify,
                                          String extra, ApiCallback<BinderFile> callback) {
        ApiRequest req = request(requestId, "image", folder, name, notify).addParam("path", path)
                .addParam("width", width).addParam("height", height).addParam("orientation", orientation);
        if (location != null) {
            req.addParam("latitude", location.getLatitude()).addParam("longitude", location.getLongitude());
        }
        return start(req, name, callback);
    }

    @Override
    public ImportResponse createUrlFile(String requestId, BinderFolder folder, String url, String name,
                                        boolean notify, String extra, ApiCallback<BinderFile> callback) {
        return start(request(requestId, "url", folder, name, notify).addParam("url", url), name, callback);
    }

    @Override
    public ImportResponse createLocationFile(String requestId, BinderFolder folder, String path, String name,
                                             int width, int height, int orientation, String locationName,
                                             boolean notify, String extra, ApiCallback<BinderFile> callback) {
        ApiRequest req = request(requestId, "location", folder, name, notify).addParam("path", path)
                .addParam("width", width).addParam("height", height).addParam("orientation", orientation)
                .addParam("location_name", locationName);
        return start(req, name, callback);
    }

    @Override
    public ImportResponse createWebFile(BinderFolder folder, String content, String name, int width, int height,
                                        String thumbnail, boolean notify, String extra, int position,
                                        ApiCallback<BinderFile> callback) {
        ApiRequest req = request(null, "web", folder, name, notify).addParam("content", content)
                .addParam("width", width).addParam("height", height).addParam("thumbnail", thumbnail)
                .addParam("position", position);
        return start(req, name, callback);
    }

    @Override
    public ImportResponse createWhiteboardFile(BinderFolder folder, int width, int height, String name,
                                               boolean notify, String extra, ApiCallback<BinderFile> callback) {
        ApiRequest req = request(null, "whiteboard", folder, name, notify).addParam("width", width)
                .addParam("height", height);
        return start(req, name, callback);
    }

    @Override
    public void waitForResponse(String requestId, ResponseCallback callback) {
        ImportResponse response = answered.remove(requestId);
        if (response != null) {
            callback.onResponse(response);
        } else {
            waiting.put(requestId, callback);
        }
    }

    @Override
    public void cleanup() {
        cleaned = true;
        waiting.clear();
        answered.clear();
        listener = null;
        importListener = null;
    }

    private ApiRequest request(String requestId, String kind, BinderFolder folder, String name, boolean notify) {
        ApiRequest req = CoreRequests.request("IMPORT_FILE", binder.getObjectId(),
                requestId != null ? requestId : UUID.randomUUID().toString());
        return req.addParam("kind", kind).addParam("name", name).addParam("notify", notify)
                .addParam("folder_id", folder != null ? folder.getId() : null);
    }

    /**
     * Sends the import. A success is a PENDING response whose data holds the new file's id; the file
     * descriptor is then complete, and the callback gets the file.
     */
    private ImportResponse start(ApiRequest req, String name, ApiCallback<BinderFile> callback) {
        String requestId = req.getRequestId();
        if (importListener != null) importListener.onImportStarted(requestId, name);
        CoreRequests.send(req, new ApiCallback<ApiResponse>() {
            @Override
            public void onCompleted(ApiResponse result) {
                if (cleaned) return;
                ResponseData data = result.getData();
                deliver(new ImportResponse(requestId, false, ImportResponse.Status.PENDING, data));
                if (callback instanceof UploadCallback) {
                    ((UploadCallback<BinderFile>) callback).onFileDescriptorCompleted(requestId);
                }
                String id = data != null ? data.getString("file_id") : null;
                BinderFile file = id != null ? new BinderFile(binder.getObjectId(), id) : null;
                if (file != null && listener != null) listener.onFileEvent("imported", file);
                if (callback != null) callback.onCompleted(file);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (cleaned) return;
                deliver(new ImportResponse(requestId, false, ImportResponse.Status.ERROR, null));
                if (callback != null) callback.onError(errorCode, message);
            }
        });
        return new ImportResponse(requestId, true, ImportResponse.Status.PENDING, null);
    }

    private void deliver(ImportResponse response) {
        ResponseCallback callback = waiting.remove(response.getRequestId());
        if (callback != null) {
            callback.onResponse(response);
        } else {
            answered.put(response.getRequestId(), response);
        }
    }
}
