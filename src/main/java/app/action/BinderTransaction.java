package app.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.model.Annotation;
import app.model.BinderFile;
import app.model.WorkflowStep;
import media.MediaInfo;
import model.BinderFolder;
import permission.PermissionHelper;

/**
 * The attachment picker of an action's details screen: opens the system's file picker for the
 * screen's fragment and hands the picked files to the callback, which uploads them to the action's
 * conversation. The listener hears the picker open and close.
 */
public class BinderTransaction {

    /** Request code of the file picker. */
    public static final int REQUEST_PICK_FILES = PermissionHelper.PICK_FILE;

    /** Receives what the user picked or created to attach. */
    public interface Callback {
        void onFileSelectorShown();

        void onFileSelectorHidden();

        void createWebNote(String name, String url);

        void createWhiteboardFile();

        void createVideoFile(MediaInfo.VideoInfo video);

        void createGeoLocation(MediaInfo.ImageInfo location, String title);

        void createRemoteDesktopFile(WorkflowStep step, Annotation annotation);

        void createUrlFile(String name, String url);

        void createImageFiles(List<MediaInfo.ImageInfo> images);

        void onCopyBinderFiles(String binderId, List<BinderFile> files);

        void onUriFilesSelected(BinderFolder folder, List<Uri> uris, boolean convert);

        void uploadFile(BinderFolder folder, List<String> paths, boolean convert);

        void uploadFiles(BinderFolder folder, List<String> paths);

        void onCreateAudioFeed(String path);
    }

    /** The screen around the picker. */
    public interface Listener {
        /** Closes the picker panel from outside (a scroll, a back press). */
        void hideAttachmentPanel();

        /** A module turned the add button on or off. */
        void onShowAddButtonChanged(String module, boolean show);

        /** The picked item can't be attached here. */
        void onOperationNotSupported();
    }

    private Fragment fragment;
    private final PermissionHelper permissionHelper;
    private Callback callback;
    private Listener listener;
    private final String binderId;
    private boolean showing;

    public BinderTransaction(Fragment fragment, PermissionHelper permissionHelper, Callback callback,
                             Listener listener, String binderId) {
        this.fragment = fragment;
        this.permissionHelper = permissionHelper;
        this.callback = callback;
        this.listener = listener;
        this.binderId = binderId;
    }

    public String getBinderId() {
        return binderId;
    }

    /** Opens the picker; picked files come back through onActivityResult. */
    public void showFileSelector(FragmentManager fm) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        showing = true;
        if (callback != null) {
            callback.onFileSelectorShown();
        }
        try {
            fragment.startActivityForResult(intent, REQUEST_PICK_FILES);
        } catch (ActivityNotFoundException e) {
            hide();
            if (listener != null) {
                listener.onOperationNotSupported();
            }
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        if (showing) {
            showing = false;
            if (callback != null) {
                callback.onFileSelectorHidden();
            }
        }
    }

    /** Re-binds a retained picker to the new screen's fragment manager. */
    public void restore(FragmentManager fm) {
    }

    /** Starts with the screen: a picker still open from before is shown as open. */
    public void start() {
        onViewCreated();
    }

    /** The new view shows the picker state again. */
    public void onViewCreated() {
        if (showing && callback != null) {
            callback.onFileSelectorShown();
        }
    }

    /** Hands the picked files to the callback. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_FILES) {
            return;
        }
        hide();
        if (resultCode != Activity.RESULT_OK || data == null || callback == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (!uris.isEmpty()) {
            callback.onUriFilesSelected(null, uris, false);
        }
    }

    public void release() {
        showing = false;
        fragment = null;
        callback = null;
        listener = null;
    }
}
