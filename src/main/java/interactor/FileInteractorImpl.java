package interactor;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.BinderFile;
import app.model.BinderObject;
import app.model.SignatureFile;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import com.belrazo.meetsdk.ApiCallback;
import model.BinderFolder;
import sdk.SdkCallbacks;

/** A binder's files through the core client: its "files" and "signatures" collections. */
public class FileInteractorImpl implements FileInteractor {

    private final ApiClient client;
    private final ListWatch watch;
    private BinderObject binder;
    private SdkCallbacks.FileEventListener listener;

    public FileInteractorImpl() {
        this(ClientFactory.getApiClient());
    }

    public FileInteractorImpl(ApiClient client) {
        this.client = client;
        this.watch = new ListWatch(client, "files");
    }

    @Override
    public void init(BinderObject binder, BinderFolder folder, ApiCallback<Void> callback) {
        this.binder = binder;
        if (callback != null) callback.onCompleted(null);
    }

    @Override
    public void setListener(SdkCallbacks.FileEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribeSubFiles(BinderFolder folder, ApiCallback<List<BinderFile>> callback) {
        ApiResponse resp = watch.open(binder.getObjectId(), folder != null ? folder.getId() : null,
                (added, updated, deleted) -> { });
        if (callback == null) return;
        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        List<BinderFile> files = new ArrayList<>();
        for (String id : watch.ids(resp)) files.add(new BinderFile(binder.getObjectId(), id));
        callback.onCompleted(files);
    }

    @Override
    public void retrieveSignatureFiles(ApiCallback<List<SignatureFile>> callback) {
        ListWatch signatures = new ListWatch(client, "signatures");
        ApiResponse resp = signatures.open(binder.getObjectId(), null, (added, updated, deleted) -> { });
        signatures.close();
        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        List<SignatureFile> files = new ArrayList<>();
        for (String id : signatures.ids(resp)) files.add(new SignatureFile(binder.getObjectId(), id));
        callback.onCompleted(files);
    }

    @Override
    public void copyFiles(List<BinderFile> files, String sourceBinderId, BinderFolder target, List<String> names,
                          boolean withAnnotations, boolean keepOriginal, String extra,
                          ApiCallback<List<BinderFile>> callback) {
        List<String> ids = new ArrayList<>();
        for (BinderFile file : files) ids.add(file.getId());
        ApiRequest req = CoreRequests.request("COPY_FILES", binder.getObjectId(), null);
        req.addParam("source_binder_id", sourceBinderId).addParam("file_ids", ids).addParam("names", names)
                .addParam("folder_id", target != null ? target.getId() : null)
                .addParam("with_annotations", withAnnotations).addParam("keep_original", keepOriginal);
        CoreRequests.send(req, new ApiCallback<ApiResponse>() {
            @Override
            public void onCompleted(ApiResponse result) {
                List<BinderFile> copied = new ArrayList<>();
                ResponseData data = result.getData();
                List<ResponseData> items = data != null ? data.getList("file_id") : null;
                if (items != null) {
                    for (ResponseData item : items) {
                        BinderFile file = new BinderFile(binder.getObjectId(), item.getString("item_id"));
                        copied.add(file);
                        if (listener != null) listener.onFileEvent("copied", file);
                    }
                }
                callback.onCompleted(copied);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void cleanup() {
        watch.close();
        listener = null;
    }
}
