package fileimport;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import com.belrazo.binder.ui.task.ImageProcessor;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import app.content.ContentListener;
import app.content.ContentUtils;
import app.core.AppContext;
import app.listener.ConnectionListener;
import app.meet.BinderFileManager;
import app.meet.ResultCallback;
import app.meet.WhiteboardRequest;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;
import app.util.ItemUtils;
import chat.MeetActionHandler;
import core.BinderExtraProvider;
import presenter.BinderView;

/**
 * The presenter of a binder screen that takes new files (AddFileFragment): it holds the binder, its
 * room and chat controller, and puts picked, taken or made content into the binder through the
 * content service (UPLOAD_FILE), telling the view of failures.
 */
public abstract class BasePresenter<V> extends mvp.BasePresenter<V, UserBinder> implements FileImportPresenter<V> {

    protected UserBinder binder;
    protected Room room;
    protected MeetActionHandler chatController;
    /** How many loads of the binder this presenter has started since attachBinder. */
    protected int loadCount;

    private WhiteboardRequest content;

    /** Binds the presenter to the binder; subclasses set binder and room first. */
    public void attachBinder(UserBinder theBinder) {
        binder = theBinder;
        initialize(theBinder);
        if (room == null && theBinder != null) {
            room = new Room();
            room.setBoardId(theBinder.getBoardId());
        }
        content = new WhiteboardRequest();
        content.setRoom(room);
        loadCount++;
    }

    /** The chat's listener is told of the files this presenter creates. */
    protected void attachChatProvider(ContentListener listener) {
        if (content != null) {
            content.setListener(listener);
        }
    }

    /** The host's provider adds its custom info to each created file. */
    protected void attachCustomContentProvider(ConnectionListener provider) {
        if (content != null && provider != null) {
            content.registerItemWithCallback(room, provider);
        }
    }

    /** Drops the content service and the binder. */
    public void cleanup3() {
        if (content != null) {
            content.cleanup();
            content = null;
        }
        chatController = null;
    }

    @Override
    public void cleanup() {
        cleanup3();
        super.cleanup();
    }

    private ResultCallback<BinderFile> reply() {
        return new ResultCallback<BinderFile>() {
            @Override
            public void onSuccess(BinderFile file) {
                if (view instanceof ActionsInteractor.Listener) {
                    ((ActionsInteractor.Listener) view).showProgress(null, false);
                }
                // The binder screen's files tab lists the new file.
                if (view instanceof BinderView) {
                    ((BinderView) view).refreshFiles();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (view instanceof ActionsInteractor.Listener) {
                    ((ActionsInteractor.Listener) view).showProgress(null, false);
                    ((ActionsInteractor.Listener) view).showError(errorCode, message);
                }
            }
        };
    }

    private boolean ready() {
        if (content == null) {
            if (view instanceof ActionsInteractor.Listener) {
                ((ActionsInteractor.Listener) view).showAlert();
            }
            return false;
        }
        return true;
    }

    private static String nameOf(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** The name made apart from the names of the files already in the folder, as the other ways in do. */
    private void uniqueName(Attachment folder, String name, Consumer<String> then) {
        BinderFileManager files = new BinderFileManager();
        files.sendRequest(room, null, null);
        files.listItems(folder, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                files.close();
                then.accept(ItemUtils.makeUniqueNameFrom(name, result));
            }

            @Override
            public void onError3(int errorCode, String message) {
                files.close();
                then.accept(name);
            }
        });
    }

    @Override
    public void importUris(List<Uri> uris, Attachment folder) {
        if (!ready() || uris == null) return;
        for (Uri uri : uris) {
            uniqueName(folder, ContentUtils.getDisplayName(AppContext.getContext(), uri),
                    name -> content.uploadFromUri(null, folder, uri, name, false, null, reply()));
        }
    }

    @Override
    public void importScannedFile(Attachment folder, String path, String name) {
        importFile(folder, path, name);
    }

    @Override
    public void importFile(Attachment folder, String path, String name) {
        if (!ready()) return;
        long size = path != null ? new File(path).length() : 0L;
        content.createItem(null, folder, path, binder != null ? binder.getBoardId() : null, size,
                System.currentTimeMillis(), name != null ? name : nameOf(path), null, false, null, reply());
    }

    @Override
    public void importPhoto(ImageProcessor.BitmapInfo photo, Attachment folder) {
        if (!ready() || photo == null) return;
        if (photo.uri != null) {
            importUris(Collections.singletonList(photo.uri), folder);
            return;
        }
        uniqueName(folder, photo.getName(), name -> content.uploadImage(null, folder, photo.path, name, photo.width,
                photo.height, photo.orientation, photo.mimeType, false, null, reply()));
    }

    @Override
    public void importPhotos(List<ImageProcessor.BitmapInfo> photos, Attachment folder) {
        if (photos == null) return;
        for (ImageProcessor.BitmapInfo photo : photos) {
            importPhoto(photo, folder);
        }
    }

    @Override
    public void importVideo(ImageProcessor.VideoInfo video, Attachment folder) {
        if (video == null) return;
        importFile(folder, video.path, video.getName());
    }

    @Override
    public void importLocation(ImageProcessor.BitmapInfo location, Attachment folder, String locationName) {
        if (!ready() || location == null) return;
        content.uploadImage(null, folder, location.path, locationName != null ? locationName : location.getName(),
                location.width, location.height, location.orientation, location.mimeType, false, null, reply());
    }

    @Override
    public void createWhiteboard(Attachment folder, int width, int height, String title) {
        if (!ready()) return;
        content.createWhiteboard(folder, width, height, title, false, null, reply());
    }

    /** The pager's blank page becomes a whiteboard file of its own. */
    @Override
    public void addWhiteboardPage(Attachment folder, int width, int height, String title, Page page) {
        createWhiteboard(folder, width, height, title);
    }

    /** A host's file source provider (AppContext's extra provider) opens the cloud sources. */
    @Override
    public boolean openCloudSource(Attachment folder) {
        BinderExtraProvider extra = AppContext.getInstance().getExtraProvider();
        if (extra == null || extra.getFileSourceProvider() == null || !(view instanceof Fragment)) {
            return false;
        }
        Bundle args = new Bundle();
        args.putString("binder_id", binder != null ? binder.getBoardId() : null);
        args.putString("folder_id", folder != null ? folder.getId() : null);
        extra.getFileSourceProvider().open(((Fragment) view).getActivity(), 500, args);
        return true;
    }
}
