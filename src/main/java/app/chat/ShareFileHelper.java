/*
 * Handles attaching files from a fragment. It shows a selector dialog and maps the chosen entry to
 * the document scanner, file browser, camera, gallery or video picker, each behind a runtime
 * permission request. Results come back three ways: the OpenMultipleDocuments launcher registered
 * in the constructor, handleActivityResult, which the host fragment must call from its own result
 * handling, and EventBus events this helper subscribes to at construction. Each result is turned
 * into a FileCallback call, while SelectorListener hears when the dialog is shown or dismissed.
 * release ends the bus subscription and cuts off the callback.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.config.R;
import event.BusEvent;
import app.media.MediaPicker;
import app.model.Attachment;
import permission.PermissionHelper;
import app.util.CameraUtils;
import app.util.FilePicker;
import utils.FragmentUtils;
import app.util.ResultDispatcher;

import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import fileimport.FileSelectorDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareFileHelper {
    private final Fragment fragment;
    private final PermissionHelper permissionRequester;
    /**
     * Set to null by release, after which every result path finds no callback and does nothing.
     */
    private FileCallback callback;
    private SelectorListener dismissListener;
    /**
     * The selector last found or created; restoreSelector finds it again after the fragment is
     * recreated.
     */
    private FileSelectorDialog dialog;
    private FileSelectorDialog.Listener selectorListener = null;
    
    private String binderId;
    
    public ShareFileHelper(Fragment fragment, PermissionHelper permissionRequester, FileCallback callback, SelectorListener dismissListener) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        this.callback = callback;
        this.dismissListener = dismissListener;
        // Paired with the unregister in release; until then the bus holds this helper and, through
        // it, the fragment.
        EventBus.getDefault().register(this);
        // registerForActivityResult is only allowed before the fragment reaches STARTED, so this
        // helper must be constructed early in the fragment's lifecycle.
        registerLauncher();
        createSelectorListener();
    }
    
    private ActivityResultLauncher<String[]> pickFilesLauncher;
    
    private void createSelectorListener() {
        selectorListener = new FileSelectorDialog.Listener() {
            @Override
            public void onBinderPicked(String binderId, boolean isChat) {
            
            }
            
            // Maps the dialog's item id to an action; an unknown id starts nothing, and the
            // selector is dismissed after any click.
            @Override
            public void onItemClick(View.OnClickListener act, int itemId, View view, Bundle bundle) {
                switch (itemId) {
                    case 11:
                        scanDocument();
                        break;
                    case 40:
                        openFileBrowser();
                        break;
                    case 320:
                        takePhoto();
                        break;
                    case 310:
                        pickVideos();
                        break;
                    case 300:
                        openGallery();
                        break;
                    case 330:
                        takeVideo();
                        break;
                }
                dismissSelector();
            }
        };
    }
    
    /**
     * The pickers below share one pattern: return if there is no activity, request permissions,
     * then check the fragment again in the grant callback, because the grant can arrive after the
     * fragment was detached.
     */
    private void openFileBrowser() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissions(activity, 20150, (int requestCode) -> {
            if (isFragmentGone()) {
                Log.w("SRShareFileHelper", "openLocalStorage: original fragment is destroyed!!");
                return;
            }
            if (pickFilesLauncher != null) {
                pickFilesLauncher.launch(new String[] { "*/*" });
            }
        });
    }
    
    private void takePhoto() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissions(activity, 20170, (int requestCode) -> {
            if (isFragmentGone()) {
                Log.w("SRShareFileHelper", "takePhoto: original fragment is destroyed!!");
                return;
            }
            Log.d("SRShareFileHelper", "takePhoto()");
            // Rotation stays locked during capture and is unlocked in onPhotoTaken when the result
            // returns.
            AndroidUtils.lockOrientation(true, fragment.getActivity());
            CameraUtils.takePicture(fragment, 3);
        });
    }
    
    private void openGallery() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissions(activity, 20151, (int requestCode) -> {
            if (isFragmentGone()) {
                Log.w("SRShareFileHelper", "openGallery: original fragment is destroyed!!");
                return;
            }
            // The picked images come back through handleActivityResult as an arg1 2 message that
            // reaches onPhotosPicked.
            FilePicker.openImagePicker(fragment, 12, true);
        });
    }
    
    private void takeVideo() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissions(activity, 20171, (int requestCode) -> {
            if (isFragmentGone()) {
                Log.w("SRShareFileHelper", "takeVideo: original fragment is destroyed!!");
                return;
            }
            Log.d("SRShareFileHelper", "takeVideo()");
            AndroidUtils.lockOrientation(true, fragment.getActivity());
            // Locked here and unlocked in onVideoTaken, the same as for photos.
            CameraUtils.recordVideo(fragment, 6);
        });
    }
    
    private void pickVideos() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissions(activity, 20152, (int requestCode) -> {
            if (isFragmentGone()) {
                Log.w("SRShareFileHelper", "pickVideos: original fragment is destroyed!!");
                return;
            }
            Log.d("SRShareFileHelper", "pickVideos()");
            FilePicker.openVideoPicker(fragment, 5, false);
        });
    }
    
    private void scanDocument() {
        Log.d("SRShareFileHelper", "scanDoc()");
        FragmentActivity context = this.fragment.getActivity();
        if (context == null) {
            return;
        }
        // Nothing happens below Lollipop; the same check is repeated inside the grant callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        permissionRequester.requestPermissions(context, 20290, (int requestCode) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent launch = new Intent(context, DocScanActivity.class);
                // The result returns with request code 140 and is read in handleActivityResult
                // from the "file_name" extra.
                fragment.startActivityForResult(launch, 140);
            }
        });
    }
    
    private void registerLauncher() {
        // OpenMultipleDocuments delivers an empty list when the user cancels, and that empty list
        // is forwarded as well.
        this.pickFilesLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
            onFilesPicked(uris);
        });
    }
    
    /**
     * Checks if the fragment is destroyed.
     *
     * @return true if the fragment is no longer attached to activity, otherwise false
     */
    private boolean isFragmentGone() {
        return fragment == null || fragment.getActivity() == null;
    }
    
    /**
     * Only a visible dialog is dismissed and reported; a hidden or missing one is left alone and
     * the listener is not called.
     */
    public void dismissSelector() {
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
            if (dismissListener != null) {
                dismissListener.onSelectorDismissed();
            }
        }
    }
    
    /**
     * The scan branch does not return, so request code 140 also goes on to ResultDispatcher, which
     * hands the photo and video results of the other pickers to the handlers below.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onActivityResult: original fragment is destroyed!!");
            return;
        }
        if (requestCode == 140) {
            String docPath = (data != null) ? data.getStringExtra("file_name") : null;
            Log.d("SRShareFileHelper", "Doc Scan file created: " + docPath);
            // Missing data or an empty path ends the scan silently; a valid path is passed as a
            // single absolute path with move set to true.
            if (!TextUtils.isEmpty(docPath) && callback != null) {
                File file = new File(docPath);
                callback.onDocScanned(null, Collections.singletonList(file.getAbsolutePath()), true);
            }
        }
        // Only messages with what 1012 and non-null data are handled, and arg1 picks the handler:
        // 1 photo taken, 2 photos picked, 4 videos picked, 5 video taken; any other value is
        // ignored.
        ResultDispatcher.dispatch(fragment.getContext(), new ResultDispatcher.Listener() {
            @Override
            public void onResultMessage(Message msg) {
                if (msg.what == 1012 && msg.getData() != null) {
                    if (msg.arg1 == 2) {
                        onPhotosPicked((List<MediaPicker.ImageInfo>) msg.obj);
                    } else if (msg.arg1 == 4) {
                        onVideosPicked((MediaPicker.VideoInfo) msg.obj);
                    } else if (msg.arg1 == 5) {
                        onVideoTaken((MediaPicker.VideoInfo) msg.obj);
                    } else if (msg.arg1 == 1) {
                        onPhotoTaken((MediaPicker.ImageInfo) msg.obj);
                    }
                }
            }
            
        }, requestCode, resultCode, data);
    }
    
    private void onPhotoTaken(MediaPicker.ImageInfo pic) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        // Unlocks before the null check, so a cancelled capture still restores rotation.
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (pic == null) {
            return;
        }
        if (callback != null) {
            callback.onPhotosSelected(Arrays.asList(pic));
        }
    }
    
    private void onVideoTaken(MediaPicker.VideoInfo video) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        // As for photos, a cancelled recording still unlocks rotation before returning.
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (video == null) {
            return;
        }
        if (callback != null) {
            callback.onVideosSelected(video);
        }
    }
    
    private void onVideosPicked(MediaPicker.VideoInfo video) {
        // Unlike the other handlers, null is checked before the fragment, so a null result returns
        // without logging.
        if (video == null) {
            return;
        }
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d("SRShareFileHelper", "onPickVideos() - succeed");
        if (callback != null) {
            callback.onVideosSelected(video);
        }
    }
    
    private void onPhotosPicked(List<MediaPicker.ImageInfo> pics) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d("SRShareFileHelper", "onPickPhotos()");
        if (pics == null) {
            // A null list is logged and not forwarded; an empty list would still reach the
            // callback.
            Log.e("SRShareFileHelper", "Invalid parameters pics=" + pics);
            return;
        }
        if (callback != null) {
            callback.onPhotosSelected(pics);
        }
    }
    
    /**
     * Works as a toggle. A visible selector is dismissed. When there is no selector, one is
     * created with the REQUEST_FROM and optional binder id arguments and added to the container. A
     * selector that is found but hidden is shown again. The listener hears dismissed or shown to
     * match.
     */
    public void showFileSelector(FragmentManager fragmentManager, String binderId, String from) {
        if (isFragmentGone()) {
            Log.w("SRShareFileHelper", "showFileSelector: original fragment is destroyed!!");
            return;
        }
        dialog = (FileSelectorDialog) FragmentUtils.findFragment(fragmentManager, R.id.file_selector_container);
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
            if (dismissListener != null) {
                dismissListener.onSelectorDismissed();
            }
        } else if (dialog == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", from);
            // An empty or null id is left out of the arguments but is still passed to newInstance.
            if (!TextUtils.isEmpty(binderId)) {
                args.putString("current_binder_id", binderId);
            }
            dialog = FileSelectorDialog.newInstance(selectorListener, binderId, false, args);
            FragmentUtils.addFragment(fragmentManager, dialog, null, R.id.file_selector_container);
            if (dismissListener != null) {
                dismissListener.onSelectorShown();
            }
        } else {
            dialog.show(fragmentManager);
            if (dismissListener != null) {
                dismissListener.onSelectorShown();
            }
        }
    }
    
    /**
     * After recreation this finds the selector again so dismissSelector can reach it, and reports
     * it as shown if it is still added.
     */
    public void restoreSelector(FragmentManager fragmentManager) {
        dialog = (FileSelectorDialog) FragmentUtils.findFragment(fragmentManager, R.id.file_selector_container);
        if (dialog != null && dialog.isAdded()) {
            if (dismissListener != null) {
                dismissListener.onSelectorShown();
            }
        }
    }
    
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only type 123 events whose REQUEST_FROM extra is "MEET" are handled; target and data are
        // cast unchecked, so a payload of another shape throws ClassCastException.
        if (event.getType() == 123 && isFromMeet(event)) {
            Attachment attachment = (Attachment) event.getTarget();
            List<String> paths = (List<String>) event.getData();
            if (callback != null) {
                callback.onMessageFiles(attachment, paths);
            }
        }
    }
    
    private boolean isFromMeet(BusEvent event) {
        // Events without extras never match.
        if (event.getExtras() != null) {
            return "MEET".equals(event.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }
    
    /**
     * The raw List is the launcher's result passed straight through; the URIs go on with a null
     * attachment and move set to false.
     */
    private void onFilesPicked(List uris) {
        Log.d("SRShareFileHelper", "pick files ={}", uris);
        if (callback != null) {
            callback.onUrisPicked(null, uris, false);
        }
    }
    
    /**
     * Results that arrive after this are dropped because callback is null, and bus events stop;
     * the file launcher stays registered with the fragment.
     */
    public void release() {
        callback = null;
        EventBus.getDefault().unregister(this);
    }
    
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }
    
    /**
     * Told by showFileSelector, dismissSelector and restoreSelector when the selector appears or
     * goes away.
     */
    public interface SelectorListener {
        void onSelectorShown();
        
        void onSelectorDismissed();
    }
    
    /**
     * onDocScanned and onUrisPicked always get a null attachment from this helper, with move true
     * for scans and false for picked URIs; onMessageFiles gets the event's target.
     */
    public interface FileCallback {
        void onPhotosSelected(List<MediaPicker.ImageInfo> pics);
        
        void onVideosSelected(MediaPicker.VideoInfo video);
        
        void onDocScanned(Attachment attachment, List<String> paths, boolean move);
        
        void onUrisPicked(Attachment attachment, List<Uri> uris, boolean move);
        
        void onMessageFiles(Attachment attachment, List<String> paths);
    }
}
