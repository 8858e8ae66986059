package save;

import java.util.List;

import app.model.BinderFile;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.ApiCallback;

/**
 * Before a meet ends: whether it has files worth saving (the files shared in it), so the host is
 * asked where to save them.
 */
public class SaveFilesPresenter {
    private String sessionKey;

    /** Works on the meet in progress when sessionKey is null. */
    public void initialize(String sessionKey) {
        this.sessionKey = sessionKey != null ? sessionKey : LiveMeetManager.getInstance().getSessionKey();
    }

    public void checkFilesToSave(ApiCallback<Boolean> callback) {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        if (sessionKey == null || !sessionKey.equals(manager.getSessionKey())) {
            callback.onError(404, "no meet in progress");
            return;
        }
        List<BinderFile> files = manager.getSharedFiles();
        callback.onCompleted(files != null && !files.isEmpty());
    }
}
