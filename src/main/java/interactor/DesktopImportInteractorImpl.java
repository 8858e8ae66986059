package interactor;

import app.model.BinderMember;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import com.belrazo.meetsdk.ApiCallback;
import model.DesktopDevice;
import model.DesktopFolder;

/** Desktop imports through the core client, as "IMPORT_DESKTOP_FILES" requests of the user. */
public class DesktopImportInteractorImpl implements DesktopImportInteractor {

    private BinderMember user;
    private boolean cleaned;

    @Override
    public void init(BinderMember user, ApiCallback<Void> callback) {
        this.user = user;
        if (callback != null) callback.onCompleted(null);
    }

    @Override
    public void importFiles(DesktopDevice device, DesktopFolder folder, String binderId, ApiCallback<Void> callback) {
        if (user == null) {
            callback.onError(ApiResponse.ERROR_BAD_REQUEST, "no user");
            return;
        }
        ApiRequest req = CoreRequests.request("IMPORT_DESKTOP_FILES", binderId, null);
        req.addParam("user_id", user.getId()).addParam("device_id", device.getId())
                .addParam("folder_path", folder.getPath());
        CoreRequests.sendVoid(req, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (!cleaned) callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (!cleaned) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void cleanup() {
        cleaned = true;
        user = null;
    }
}
