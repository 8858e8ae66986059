package interactor;

import app.model.BinderMember;
import com.belrazo.meetsdk.ApiCallback;
import model.DesktopDevice;
import model.DesktopFolder;

/** Imports a folder from one of the user's desktops into a binder. */
public interface DesktopImportInteractor {

    void init(BinderMember user, ApiCallback<Void> callback);

    void importFiles(DesktopDevice device, DesktopFolder folder, String binderId, ApiCallback<Void> callback);

    void cleanup();
}
