/*
 * Loads a binder's folder tree through a FolderManager and pushes the current folder's contents to
 * the view. initialize must run before attachView, which registers a connection listener and
 * fetches binder details. Every folder or file change callback and every connection change simply
 * reloads the current folder. Chosen files go out as an EventBus event carrying the fragment's
 * arguments.
 */
package filepicker;

import android.os.Bundle;

import com.belrazo.binder.ui.common.BinderListener;
import com.belrazo.binder.ui.common.BinderLoader;
import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.util.Log;

import app.filelist.FileItem;
import app.meet.BinderInteractor;
import app.meet.RemoteApi;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;

import java.util.ArrayList;
import java.util.List;

import event.BusEvent;
import mvp.BasePresenter;
import org.greenrobot.eventbus.EventBus;

public class FileSelectPresenterImpl extends BasePresenter<FileSelectView, Room> implements FileSelectPresenter, BinderLoader, BinderListener {
    private static final String TAG = "f";

    private FolderManager folderManager;
    private Attachment currentFolder = null;
    private RemoteApi folderLoader;
    /**
     * Copied from the request in initialize and used by attachView to fetch details.
     */
    private String binderId;

    @Override
    public void initialize(Room binderRequest, boolean enableLegacyFolders, boolean showSignFolders) {
        Log.d(TAG, "initialize: enableLegacyFolders={}, showSignFolders={}", enableLegacyFolders, showSignFolders);
        folderLoader = new BinderInteractor();
        binderId = binderRequest.getBinderId();
        folderManager = new FolderManager(binderRequest, this, this, enableLegacyFolders, showSignFolders);
    }

    @Override
    public void postSelection(List<FileItem> files, Bundle args) {
        // The action id comes from the arguments; Bundle.getInt gives 0 when the key is missing.
        BusEvent event = new BusEvent(files, args.getInt("action_id"));
        event.setExtras(args);
        event.setArguments(args);
        EventBus.getDefault().post(event);
    }

    /**
     * Tears down the manager and the loader and clears state in the same order they were built.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        Log.d(TAG, "cleanup: ");
        if (folderManager != null) {
            folderManager.destroy();
            folderManager = null;
        }
        if (folderLoader != null) {
            folderLoader.disconnect();
            folderLoader = null;
        }
        currentFolder = null;
        binderId = null;
    }

    /**
     * The reload runs at once, so the view may receive the new contents before this returns.
     */
    @Override
    public void setFolder(Attachment folder) {
        currentFolder = folder;
        reloadFolders();
    }

    @Override
    public void attachView(FileSelectView view) {
        super.attachView(view);
        Log.d(TAG, "onViewCreate: ");

        // Reloads on every connection change, whether the connection came up or went down.
        folderLoader.addListener(new RemoteApi.EmptySyncListener() {
            @Override
            public void onStateChanged(boolean connected) {
                reloadFolders();
            }
        });

        folderLoader.fetchDetails(binderId, null);
    }

    @Override
    public void onFoldersAdded(List<? extends Attachment> folders) {
        reloadFolders();
    }

    @Override
    public void onFoldersUpdated(List<? extends Attachment> folders) {
        reloadFolders();
    }

    @Override
    public void onFolderAdded(Attachment folder) {
        reloadFolders();
    }

    @Override
    public void onFolderUpdated(Attachment folder) {
        reloadFolders();
    }

    @Override
    public void onFoldersRemoved(List<? extends Attachment> folders) {
        reloadFolders();
    }

    @Override
    public void onFilesAdded(List<? extends BinderFile> files) {
        reloadFolders();
    }

    @Override
    public void onFilesUpdated(List<? extends BinderFile> files) {
        reloadFolders();
    }

    @Override
    public void onFilesRemoved(List<? extends BinderFile> files) {
        reloadFolders();
    }

    /**
     * With no view attached nothing loads. loadFolder runs between showLoading and hideLoading,
     * and the maps' values are copied into fresh lists before they are handed to the view.
     */
    private void reloadFolders() {
        Log.d(TAG, "getFoldersAndFiles");
        if (view == null) {
            return;
        }
        view.showLoading();
        folderManager.loadFolder(currentFolder);
        view.hideLoading();

        // Go back to the root when a type-30 folder has no files left
        if (currentFolder != null && currentFolder.getType() == 30 && folderManager.getFiles().isEmpty()) {
            // Reloads the root; the recursion stops there because the root folder is null.
            setFolder(null);
        } else {
            view.showFolderContents(
                    new ArrayList<>(folderManager.getFolders().values()),
                    new ArrayList<>(folderManager.getFiles().values()));
        }
    }
}
