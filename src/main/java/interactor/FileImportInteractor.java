package interactor;

import android.location.Location;
import android.net.Uri;

import app.model.BinderFile;
import app.model.BinderObject;
import com.belrazo.meetsdk.ApiCallback;
import core.ResponseCallback;
import model.BinderFolder;
import response.ImportResponse;
import sdk.SdkCallbacks;

/**
 * Imports files into a binder. Each import answers at once with an ImportResponse; an async one
 * delivers its result later to the ResponseCallback registered with waitForResponse under the same
 * request id.
 */
public interface FileImportInteractor {

    /** Told about every import of this binder, e.g. to show it in the chat at once. */
    interface ImportListener {
        void onImportStarted(String requestId, String name);
    }

    void init(BinderObject binder);

    void setListener(String scope, SdkCallbacks.FileEventListener listener);

    void setImportListener(ImportListener listener);

    ImportResponse importUriFile(String requestId, BinderFolder folder, Uri uri, String name, boolean notify,
                                 String extra, UploadCallback<BinderFile> callback);

    ImportResponse importLocalFile(String requestId, BinderFolder folder, String path, String name, boolean notify,
                                   String extra, UploadCallback<BinderFile> callback);

    ImportResponse createImageFile(String requestId, BinderFolder folder, String path, String name, int width,
                                   int height, int orientation, Location location, boolean notify, String extra,
                                   ApiCallback<BinderFile> callback);

    ImportResponse createUrlFile(String requestId, BinderFolder folder, String url, String name, boolean notify,
                                 String extra, ApiCallback<BinderFile> callback);

    ImportResponse createLocationFile(String requestId, BinderFolder folder, String path, String name, int width,
                                      int height, int orientation, String locationName, boolean notify,
                                      String extra, ApiCallback<BinderFile> callback);

    ImportResponse createWebFile(BinderFolder folder, String content, String name, int width, int height,
                                 String thumbnail, boolean notify, String extra, int position,
                                 ApiCallback<BinderFile> callback);

    ImportResponse createWhiteboardFile(BinderFolder folder, int width, int height, String name, boolean notify,
                                        String extra, ApiCallback<BinderFile> callback);

    void waitForResponse(String requestId, ResponseCallback callback);

    void cleanup();
}
