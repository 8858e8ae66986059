package interactor;

import java.util.List;

import app.model.BinderFile;
import app.model.BinderObject;
import app.model.SignatureFile;
import com.belrazo.meetsdk.ApiCallback;
import model.BinderFolder;
import sdk.SdkCallbacks;

/** The files of a binder: folder listings, signature files and copies between binders. */
public interface FileInteractor {

    void init(BinderObject binder, BinderFolder folder, ApiCallback<Void> callback);

    void setListener(SdkCallbacks.FileEventListener listener);

    /** Lists the files of folder (null: the root folder) and keeps it subscribed. */
    void subscribeSubFiles(BinderFolder folder, ApiCallback<List<BinderFile>> callback);

    void retrieveSignatureFiles(ApiCallback<List<SignatureFile>> callback);

    /** Copies files of binder sourceBinderId into this binder, under the given names. */
    void copyFiles(List<BinderFile> files, String sourceBinderId, BinderFolder target, List<String> names,
                   boolean withAnnotations, boolean keepOriginal, String extra,
                   ApiCallback<List<BinderFile>> callback);

    void cleanup();
}
