/*
 * Runs the add-file menu of a live meet and turns each kind of pick into a call on the owner's
 * ShareFileCallbacks. Picks come back by three routes: the document launcher registered in the
 * constructor, results handed to onActivityResult (some handled by request code, all then passed
 * to ResultDispatcher as messages), and events on the default EventBus, which the constructor
 * subscribes to. Most launch paths first ask ChatController for a permission and recheck in its
 * callback that the fragment still has an activity. showAddFileOptions builds the menu before
 * showing it, and release or cleanup drops the fragment, callbacks and menu and leaves the bus.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.info.PageInfo;
import app.mvp.BaseView;
import selectbinder.SelectBinderFragment;
import permission.ChatController;
import app.config.StringRes;
import app.core.AppContext;
import app.config.AppServices;
import app.core.FilesView;
import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.fileaction.FileActionProvider;
import app.filelist.FileItem;
import app.location.Place;
import app.location.PlacePickerFragment;
import app.media.MediaPicker;
import picker.PickerResult;
import app.meet.ResultCallback;
import app.model.Annotation;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.EmptyAnnotation;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;
import parcel.ParcelUtils;
import controller.MeetSessionController;
import app.share.ShareHelper;
import app.user.UserRegistry;
import app.util.CameraUtils;
import app.util.FilePicker;
import app.util.FileUriUtil;
import app.util.PageUtils;
import app.util.ResultDispatcher;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.util.Log;

import fileimport.FileImportDialog;
import fileimport.FileImportFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFileHelper {

    /**
     * Used only to ask for permissions before a picker or camera opens; each request passes its
     * own fixed code, such as 20150 for local storage.
     */
    private final ChatController permissionRequester;
    /**
     * Nulled by release(); isFragmentDetached() then returns true, which stops every guarded
     * callback.
     */
    private Fragment fragment;
    private ShareFileCallbacks callbacks;
    /**
     * The add-file menu, looked up or built in createFileImportFragment and shown by
     * showFileSelector; it stays null if no live meet existed when it was built.
     */
    private FileImportDialog mFileImportFragment;
    /**
     * Registered in the constructor; its results go to onPickFiles.
     */
    private ActivityResultLauncher<String[]> filePickerLauncher;

    public interface ShareFileCallbacks {
        void onMediaPicked(@Nullable PickerResult.Media media);

        void onUriPicked(@Nullable Uri uri);

        void onLocationPicked(@Nullable PickerResult.Location location, String message);

        void onOpenWebNote();

        void onEntityPicked(@Nullable final EmptyAnnotation webNote, @Nullable final Annotation tagged);

        void onFilesSelected(@Nullable final String binderId, @Nullable final List<BinderFile> files);

        void onWebNoteCreated(@Nullable String filePath, @Nullable String title);

        void onWebLinkPicked(@Nullable String url, @Nullable String title);

        void onFilePathPicked(@Nullable String path);

        void onAddButtonVisibilityChanged(@Nullable final String module, boolean show);

        void onShareDismiss();
    }


    public ShareFileHelper(final @NonNull Fragment fragment,
                           final @NonNull ChatController permissionRequester,
                           final @NonNull ShareFileCallbacks callbacks) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        // registerForActivityResult is accepted only early in the fragment's life, so the helper
        // must be built during field setup, onAttach or onCreate; the bus registration after it
        // keeps onSubscribeEvent live until release().
        registerFilePicker();
        this.callbacks = callbacks;
        EventBus.getDefault().register(this);
    }


    /**
     * Check if the event was requested from the meet.
     **/
    private boolean isFromMeet(@NonNull final BusEvent event) {
        String requestFrom = null;
        if (event.getExtras() != null) {
            requestFrom = event.getExtras().getString("REQUEST_FROM");
        }

        // Example: extras holding REQUEST_FROM set to MEET give true; no extras, no key or any
        // other value give false.
        return "MEET".equals(requestFrom);
    }

    private void onPickFiles(@NonNull final List<Uri> uris) {
        // Each URI is forwarded on its own, and a cancelled document pick yields an empty list and
        // so no calls; with callbacks null after release(), results are dropped.
        for (int i = 0; i < uris.size(); ++i) {
            final Uri uri = uris.get(i);
            Log.d(ShareFileHelper.class.getSimpleName(), "pick file, uri=" + uri);
            if (this.callbacks != null) {
                this.callbacks.onUriPicked(uri);
            }
        }
    }

    /**
     * A null info is logged and dropped. Otherwise the address text comes from PageUtils, with
     * fragment.getActivity() passed along, and goes out with the raw pick.
     */
    private void onGeoLocation(@Nullable final MediaPicker.ImageInfo info) {
        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "onGeoLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(ShareFileHelper.class.getSimpleName(), "onGeoLocation()");
        if (null == info) {
            Log.e(ShareFileHelper.class.getSimpleName(), "Invalid parameters info=" + info);
            return;
        }
        String message = PageUtils.getAddressOrDefault(new PageInfo.Details(), fragment.getActivity());

        if (this.callbacks != null) {
            // The same address text goes into the Location and again as the separate message
            // argument; only it and the image path vary between calls.
            this.callbacks.onLocationPicked(new PickerResult.Location(0, 0, null, message, info.path), message);
        }
    }

    private void onPickPhotos(@Nullable final List<MediaPicker.ImageInfo> pics) {
        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "onPickPhotos: original fragment is destroyed!!");
            return;
        }

        Log.d(ShareFileHelper.class.getSimpleName(), "onPickPhotos()");
        if (null == pics) {
            Log.e(ShareFileHelper.class.getSimpleName(), "Invalid parameters pics=" + pics);
            return;
        }
        // The fragment check runs before the null check here, so a pick after release() is only
        // logged as a warning; each image is sent by its uri, not its path.
        for (int i = 0; i < pics.size(); i++) {
            final MediaPicker.ImageInfo pic = pics.get(i);
            if (this.callbacks != null) {
                this.callbacks.onUriPicked(pic.uri);
            }
        }

    }

    private void onPickVideos(@Nullable final MediaPicker.VideoInfo picked) {
        // Here the null check comes first, so an empty video pick returns without any log.
        if (null == picked) {
            return;
        }

        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(ShareFileHelper.class.getSimpleName(), "onPickVideos() - succeed");
        if (this.callbacks != null) {
            // Converted to a Media so that a uri is sent even when the picker gave only a path.
            this.callbacks.onMediaPicked(toMedia(picked));
        }
    }

    private void onTakePhoto(@Nullable final MediaPicker.ImageInfo info) {
        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        // Unlocks the orientation locked in takePhoto before the null check, so a cancelled
        // capture with no image still frees rotation.
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (null == info) {
            return;
        }

        if (this.callbacks != null) {
            // A camera photo is sent by file path, unlike library photos, which go by uri.
            this.callbacks.onFilePathPicked(info.path);
        }

    }

    private void onTakeVideo(@Nullable final MediaPicker.VideoInfo info) {
        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // Same unlock as in onTakePhoto, pairing with the lock set in takeVideo.
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (null == info) {
            return;
        }

        if (this.callbacks != null) {
            this.callbacks.onMediaPicked(toMedia(info));
        }
    }


    private void openLocalStorage() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Permission code 20150; the picker opens only if the fragment still has an activity when
        // the answer comes.
        permissionRequester.requestPermission(activity, 20150, new ChatController.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDetached()) {
                    Log.w(ShareFileHelper.class.getSimpleName(), "openLocalStorage: original fragment is destroyed!!");
                    return;
                }

                if (filePickerLauncher != null) {
                    filePickerLauncher.launch(new String[]{"*/*"});
                }
            }
        });
    }


    private void openLocation() {
        UserBinder binder = LiveMeetManager.getInstance().getLiveMeet().getUserBinder();
        // With a location handler and a known binder the location is shared straight into the
        // meet's binder; otherwise the place picker opens after a permission request.
        if (ShareHelper.getLocationHandler() != null && binder != null) {
            ShareHelper.getLocationHandler().shareLocation(binder.getBinderId(), null);
        } else {
            final FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            permissionRequester.requestPermission(activity, 20180, new ChatController.PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode) {
                    if (isFragmentDetached()) {
                        Log.w(ShareFileHelper.class.getSimpleName(), "openLocation: original fragment is destroyed!!");
                        return;
                    }

                    Log.d(ShareFileHelper.class.getSimpleName(), "openLocation()");
                    // Request code 10 has no case in onActivityResult's switch, so the picked
                    // place reaches only the ResultDispatcher step there; pickPlace feeds its
                    // result in under the same code.
                    ActivityNavigator.startFragmentForResult(fragment.getContext(), fragment, 10,
                            BinderNavigator.getActivityClass(8),
                            PlacePickerFragment.class.getName(), null, null);
                }
            });
        }
    }


    private void pickVideosFromLibrary() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermission(activity, 20152, new ChatController.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDetached()) {
                    Log.w(ShareFileHelper.class.getSimpleName(), "pickVideos: original fragment is destroyed!!");
                    return;
                }

                Log.d(ShareFileHelper.class.getSimpleName(), "pickVideos()");
                FilePicker.openVideoPicker(fragment, 5, false);
            }
        });
    }


    private void takePhoto() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermission(activity, 20170, new ChatController.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDetached()) {
                    Log.w(ShareFileHelper.class.getSimpleName(), "takePhoto: original fragment is destroyed!!");
                    return;
                }

                Log.d(ShareFileHelper.class.getSimpleName(), "takePhoto()");
                // Rotation stays locked while the camera is open and is unlocked again in
                // onTakePhoto.
                AndroidUtils.lockOrientation(true, fragment.getActivity());
                CameraUtils.takePicture(fragment, 3);
            }
        });
    }


    private void takeVideo() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermission(activity, 20171, new ChatController.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDetached()) {
                    Log.w(ShareFileHelper.class.getSimpleName(), "takeVideo: original fragment is destroyed!!");
                    return;
                }

                Log.d(ShareFileHelper.class.getSimpleName(), "takeVideo()");
                // Locked until onTakeVideo runs for the result.
                AndroidUtils.lockOrientation(true, fragment.getActivity());
                CameraUtils.recordVideo(fragment, 6);
            }
        });
    }


    private void openVideoRecorder() {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermission(activity, 20151, new ChatController.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentDetached()) {
                    Log.w(ShareFileHelper.class.getSimpleName(), "openVideoRecorder: original fragment is destroyed!!");
                    return;
                }

                FilePicker.openImagePicker(fragment, 12, true);
            }
        });
    }


    private void importBinderPages() {
        // Unlike the other launchers, this needs no permission; only the fragment check guards it.
        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "importBinderPages: original fragment is destroyed!!");
            return;
        }

        // import pages from binders
        final Bundle data = new Bundle();
        // The binder picker shows files but neither a create option nor the current binder;
        // action_id 140 matches case 140 in onSubscribeEvent, which receives the chosen files and
        // a binder id.
        data.putBoolean("show_files", true);
        data.putBoolean("show_create_binder", false);
        data.putBoolean("show_current_binder", false);
        data.putInt("action_id", 140);
        ActivityNavigator.startFragmentWithTag(fragment.getContext(), BinderNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), data, "select_binder_fragment");
    }


    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // After release() every result is dropped here, including the ResultDispatcher step below.
        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            case 300: {
                // Request code 300 is the one WEditorFragment is started with from the menu; the
                // note is taken only with RESULT_OK and the live-meet action, and its uri becomes
                // a cached file path before the callback.
                if (resultCode == Activity.RESULT_OK
                        && "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(data.getAction())) {
                    Uri uri = data.getData();
                    String title = data.getExtras().getString("file_name");
                    if (this.callbacks != null) {
                        this.callbacks.onWebNoteCreated(FileUriUtil.getCachedFilePath(AppContext.getContext(), uri), title);
                    }
                }
            }
            break;

            case 301: {
                if (resultCode == Activity.RESULT_OK) {
                    // Request code 301 comes from WebClipFragment; if both keys are present
                    // web_url wins, and the link gets the fixed web page title rather than one
                    // from the result.
                    if (data.getExtras().containsKey("web_url")) {
                        String webUrl = data.getExtras().getString("web_url");
                        if (this.callbacks != null) {
                            this.callbacks.onWebLinkPicked(webUrl, AppContext.getString(StringRes.web_page_title));
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String clipPath = data.getExtras().getString("web_clip_path");
                        if (this.callbacks != null) {
                            this.callbacks.onFilePathPicked(clipPath);
                        }
                    }
                }
            }
            break;
            case 302: {
                // page stays null when there is no data or the parcel is not a BinderPageVO;
                // editing is marked off in either case and for any result code, and only an OK
                // update action with a uri also updates the note.
                Page page = null;
                if (data != null) {
                    Object vo = ParcelUtils.unwrap(data.getParcelableExtra("BinderPageVO"));
                    if (vo instanceof BinderPageVO) {
                        page = new Page();
                        page.setItemId(((BinderPageVO) vo).getItemId());
                        page.setObjectId(((BinderPageVO) vo).getObjectId());
                    }
                }
                LiveMeetManager.getInstance().setPageEditing(page, false);
                if (resultCode == Activity.RESULT_OK
                        && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        LiveMeetManager.getInstance().updateWebNote(page, FileUriUtil.getCachedFilePath(AppContext.getContext(), uri));
                    }
                }
            }
            break;
        }

        // Every result, handled above or not, also goes through ResultDispatcher; only message
        // 1012 with data is used, and arg1 picks the handler.
        ResultDispatcher.dispatch(this.fragment.getContext(), new ResultDispatcher.Listener() {
            @Override
            public void onResultMessage(Message msg) {
                if (msg.what == 1012 && msg.getData() != null) {
                    // arg1 tells which kind of media was picked
                    final int requestCode = msg.arg1;
                    // Example: arg1 2 carries a list of images for onPickPhotos, 4 a library
                    // video, 5 a recorded video, 1 or 6 a photo, and 8 an image for onGeoLocation;
                    // any other arg1 is ignored.
                    if (requestCode == 2) {
                        List<MediaPicker.ImageInfo> picks = (List<MediaPicker.ImageInfo>) msg.obj;
                        onPickPhotos(picks);
                    } else if (requestCode == 4) {
                        MediaPicker.VideoInfo picks = (MediaPicker.VideoInfo) msg.obj;
                        onPickVideos(picks);
                    } else if (requestCode == 5) {
                        MediaPicker.VideoInfo picks = (MediaPicker.VideoInfo) msg.obj;
                        onTakeVideo(picks);
                    } else if (requestCode == 1 || requestCode == 6) {
                        MediaPicker.ImageInfo picks = (MediaPicker.ImageInfo) msg.obj;
                        onTakePhoto(picks);
                    } else if (requestCode == 8) {
                        MediaPicker.ImageInfo picks = (MediaPicker.ImageInfo) msg.obj;
                        onGeoLocation(picks);
                    }
                }
            }
        }, requestCode, resultCode, data);
    }


    public void showFileSelector(final FragmentManager fm) {
        if (isFragmentDetached()) {
            Log.w(ShareFileHelper.class.getSimpleName(), "showFileSelector: original fragment is destroyed!!");
            return;
        }

        // Nothing shows unless createFileImportFragment produced a menu; the tag is the same one
        // it searches for, so a menu already held by the manager is reused.
        if (mFileImportFragment != null) {
            mFileImportFragment.show(fm, "share_files_dialog");
        }
    }

    @Subscribe
    public void onSubscribeEvent(final BusEvent busEvent) {
        // Each case casts its arguments to the types shown; only case 123 checks where the event
        // came from.
        final int eventId = busEvent.getId();

        switch (eventId) {
            case 140: {
                final List<FileItem> icsFiles = (List<FileItem>) busEvent.getArg1();
                final String binderId = ((Bundle) busEvent.getArg2()).getString("binder_id", null);

                // arg1 must be the FileItem list and arg2 a Bundle with binder_id; each item's
                // file is cast to BinderFile, and an empty list still reaches the callback as an
                // empty list.
                if (icsFiles == null || binderId == null) {
                    Log.e(ShareFileHelper.class.getSimpleName(), "Error, files or binder is null when import pages from binder.");
                    return;
                }
                final List<BinderFile> binderFiles = new ArrayList<>();
                for (final FileItem icsFile : icsFiles) {
                    binderFiles.add((BinderFile) icsFile.getFile());
                }

                if (this.callbacks != null) {
                    this.callbacks.onFilesSelected(binderId, binderFiles);
                }
            }
            break;
            case 123:
                // Only events whose extras carry REQUEST_FROM MEET count, the marker the menu
                // bundle and action 500 set; each path is then forwarded on its own.
                if (isFromMeet(busEvent)) {
                    List<String> fileUrls = (List<String>) busEvent.getArg2();
                    for (int i = 0; i < fileUrls.size(); i++) {
                        if (this.callbacks != null) {
                            this.callbacks.onFilePathPicked(fileUrls.get(i));
                        }
                    }
                }
                break;
            case 160:
                // The blank note and the tagged annotation go to the owner unchanged, even when
                // null, with no fragment check.
                final EmptyAnnotation webNote = (EmptyAnnotation) busEvent.getArg1();
                final Annotation tagged = (Annotation) busEvent.getArg2();
                if (this.callbacks != null) {
                    this.callbacks.onEntityPicked(webNote, tagged);
                }
                break;
        }
    }

    public void pickPlace() {
        final Context context = fragment.getContext();
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermission(activity, 20180, new ChatController.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                // Progress shows while the place service works and is hidden on each exit: missing
                // services, success or error.
                if (fragment instanceof BaseView) {
                    ((BaseView) fragment).showProgress();
                }

                final AppServices services = AppContext.getServiceProvider().getAppServices();
                if (services == null) {
                    if (fragment instanceof BaseView) {
                        ((BaseView) fragment).hideProgress();
                    }
                    return;
                }

                services.getPlacePicker().pickPlace(context, new ResultCallback<Place>() {
                    @Override
                    public void onSuccess(Place place) {
                        if (fragment instanceof BaseView) {
                            ((BaseView) fragment).hideProgress();
                        }

                        final Intent intent = new Intent();
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("place", place);
                        intent.putExtras(bundle);
                        // Wraps the Place under the place key and feeds it through
                        // onActivityResult with request code 10, the same code the place picker
                        // screen uses, so both routes reach the same dispatch.
                        onActivityResult(10, Activity.RESULT_OK, intent);
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        Log.e(ShareFileHelper.class.getSimpleName(), "errorCode:" + errorCode + ", message:" + description);
                        if (fragment instanceof BaseView) {
                            ((BaseView) fragment).hideProgress();
                        }
                    }
                });
            }
        });
    }


    public void release() {
        // Clearing fragment makes isFragmentDetached() true, so permission and result callbacks
        // that come later return early, and launcher results find no callbacks.
        callbacks = null;
        mFileImportFragment = null;
        fragment = null;
        EventBus.getDefault().unregister(this);
    }

    public void createFileImportFragment(final FragmentManager fm) {
        // A menu the FragmentManager already holds under this tag, for example after the activity
        // is recreated, is reused instead of built again.
        mFileImportFragment = (FileImportDialog) fm.findFragmentByTag("share_files_dialog");
        Log.d(ShareFileHelper.class.getSimpleName(), "createFileImportFragment: mFileImportFragment={}", mFileImportFragment);
        if (mFileImportFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", "MEET");
            Room liveMeet = LiveMeetManager.getInstance().getLiveMeet();
            // With no live meet no menu is built, and showFileSelector then does nothing.
            if (liveMeet != null) {

                mFileImportFragment = FileImportDialog.newInstance(new FileImportDialog.Callbacks() {
                    @Override
                    public void onAddButtonVisibilityChanged(String caller, boolean show) {
                        Log.d(ShareFileHelper.class.getSimpleName(), "showAddButton: module={}, show={}", caller, show);
                        if (callbacks != null) {
                            // The caller name from the menu is ignored; the owner always hears
                            // MEET as the module.
                            callbacks.onAddButtonVisibilityChanged("MEET", show);
                        }
                    }

                    @Override
                    public void onActionSelected(View.OnClickListener listener, int id, View sender, Bundle data) {
                        // Example: id 9 opens the binder picker, 40 the document picker and 320
                        // the camera; after any id, 8 included, the menu is dismissed at the end.
                        if (id == 8) {
                            if (callbacks != null) {
                                callbacks.onShareDismiss();
                            }
                        } else if (id == 9) {
                            importBinderPages();
                        } else if (id == 40) {
                            openLocalStorage();
                        } else if (id == 50) {
                            WEditorFragment.startForResult(fragment.getContext(), fragment,
                                    300, null, null);
                        } else if (id == 60) {
                            if (callbacks != null) {
                                callbacks.onOpenWebNote();
                            }
                        } else if (id == 80) {
                            WebClipFragment.startForResult(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                        } else if (id == 110) {
                            openLocation();
                        } else if (id == 300) {
                            openVideoRecorder();
                        } else if (id == 310) {
                            pickVideosFromLibrary();
                        } else if (id == 320) {
                            takePhoto();
                        } else if (id == 330) {
                            takeVideo();
                        } else if (id == 500) {
                            // Id 500 first tries to close the meet session; only if no session
                            // listener handles that does the file import screen open, with the
                            // menu's data plus the MEET marker.
                            if (!ShareFileHelper.this.closeMeetSession(fragment.getContext(), null)) {
                                final Bundle args = new Bundle();
                                if (data != null) {
                                    args.putAll(data);
                                }
                                args.putString("REQUEST_FROM", "MEET");
                                ActivityNavigator.startFragment(fragment.getContext(), BinderNavigator.getActivityClass(8),
                                        FileImportFragment.class.getName(), args);
                            }
                        } else {
                            // Any other id goes to the files view's action provider, if there is
                            // one, with the download path and a flattened flag.
                            FilesView filesView = AppContext.getServiceProvider().getFilesView();
                            if (filesView != null) {
                                FileActionProvider actionProvider = filesView.getActionProvider();
                                if (actionProvider != null) {
                                    final Bundle extraData = new Bundle();
                                    extraData.putString("downloads", AppContext.getServiceProvider().getDownloadPath());
                                    extraData.putString("REQUEST_FROM", "MEET");
                                    extraData.putBoolean("flattened", true);

                                    actionProvider.performAction(fragment.getContext(), id, extraData);
                                }
                            }
                        }

                        if (mFileImportFragment != null) {
                            mFileImportFragment.dismiss();
                        }
                    }
                }, liveMeet.getUserBinder().getBinderId(), true, bundle);
            }
        }

        if (mFileImportFragment != null) {
            // Runs for a found or a new menu alike; requireContext() throws if the fragment is no
            // longer attached.
            mFileImportFragment.init(fragment.requireContext());
        }
    }

    public boolean closeMeetSession(final Context context, final Attachment meetObj) {
        // ShareHelper.onCloseMeet runs first on every call; true comes back only when a
        // MeetSessionController is registered under the meet's session key and has a session
        // listener, which is then told to close.
        ShareHelper.onCloseMeet(LiveMeetManager.getInstance().getLiveMeet(), meetObj);
        final MeetSessionController controller = (MeetSessionController) UserRegistry.getInstance().getController(
                LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (controller != null && controller.getSessionListener() != null) {
            controller.getSessionListener().onCloseSession(null, null);
            return true;
        }
        return false;
    }

    private void registerFilePicker() {
        final ShareFileHelper helper = this;
        // The lambda goes through onPickFiles, which checks only callbacks, so results after
        // release() are dropped there rather than by the fragment check.
        filePickerLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> helper.onPickFiles(uris)
        );
    }

    /**
     * True after release() or when fragment.getActivity() returns null. Every late callback checks this
     * first.
     */
    private static PickerResult.Media toMedia(MediaPicker.VideoInfo video) {
        return new PickerResult.Media(video.uri != null ? video.uri
                : video.path != null ? Uri.fromFile(new File(video.path)) : null, video.getFileName());
    }

    /**
     * Kept for showShareOptions; set through setFragmentManager and cleared by cleanup().
     */
    private FragmentManager fragmentManager;

    /** The manager the add-file menu is shown in. */
    public void setFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
    }

    /** Builds the add-file menu for the live meet, then shows it. */
    public void showAddFileOptions(FragmentManager fm) {
        // A missing manager or a released or detached fragment makes this a no-op; building must
        // come first, since showFileSelector needs mFileImportFragment.
        if (fm == null || isFragmentDetached()) {
            return;
        }
        createFileImportFragment(fm);
        showFileSelector(fm);
    }

    public void showShareOptions() {
        // Does nothing until setFragmentManager has supplied a manager.
        showAddFileOptions(fragmentManager);
    }

    public void cleanup() {
        // Drops the stored manager as well as everything release() clears.
        fragmentManager = null;
        release();
    }

    private boolean isFragmentDetached() {
        return fragment == null || fragment.getActivity() == null;
    }
}
