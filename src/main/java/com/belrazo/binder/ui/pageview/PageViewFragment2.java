package com.belrazo.binder.ui.pageview;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import sdk.ChatItem;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.MentionPopup;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.binder.view.MultiPageFragment;
import app.binder.view.ToggleListener;

import app.model.Attachment2;
import app.model.BinderFile;
import model.BinderFolder;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SignatureElement;
import app.model.Workflow;

import app.config.FeatureFlags2;
import app.config.ResourceIds;
import app.config.StringRes;
import app.meet.SessionManager;
import app.filelist.FileManager;
import app.flow2.FileMenuOptions;
import app.binder.signee.SignFieldView;
import clientgroup.SignatureHelper;
import app.util.DownloadHelper;
import app.util.PageUtils;
import app.util.UserNameUtil;

import share.PageExporter;

import permission.PermissionRequest;
import config.AnnotationConfig;
import text.TextFormatter;
import recording.SimpleStorageMonitor;
import storage.StorageMonitor;
import recordingservice.ServiceStorageMonitor;
import chat.MeetActionHandler;
import mention.MentionAdapter;
import selection.PageSelectionListener;
import annotation.AnnotationManager;
import dialog.AlertDialogBuilder;
import choice.ChoiceListener;
import app.config.FeatureFlags;
import parcel.ParcelUtils;
import app.core.AppContext;

import java.io.File;
import java.util.List;

public class PageViewFragment2 extends PageViewFragment implements AnnotationToolListener, ToggleListener, FileBrowserView, SignatureHelper.SignatureListener,
        StorageMonitor.StorageListener, FloatingWindowService.Listener, PageSelectionListener, AnnotationLayer.AnnotationLayerListener {
    private static final String TAG = "PageView";
    private static final int PERMISSIONS_REQUEST_DOWNLOAD = 20160;
    private static final int REQ_REQUEST_AUDIO_PERMISSION = 20190;

    /**
     * A Handler built without a looper is bound to the thread that creates the fragment, so posted
     * work runs on that thread.
     */
    private final Handler mainHandler = new Handler();

    private Item entity;
    protected PageDetailActionPanel actionPanel;
    private View contentView;
    private FileBrowserPresenter pageController;
    private StorageMonitor storageMonitor;
    private boolean isPendingSave = false;
    private RecordService recordService = null;
    private PopupWindow helpWindow = null;
    private boolean mHelpWindowShown = false;
    protected String[] mIncludesMimeTypes;
    private String[] mExcludesMimeTypes;
    private ConstraintLayout mVideoPanel;
    private TextView panelTitleView;
    private TextView panelMessageView;
    private LinearProgressIndicator panelProgressIndicator;
    private MaterialButton panelActionButton;
    private boolean mFlowPanelShown;
    private boolean mSaveChoice;
    protected MenuItem mPrimaryMenuItem;
    protected MenuItem mSecondaryMenuItem;

    private FloatingWindowService floatingService;
    private ServiceConnection connection;
    private String signFileUrl;
    private int boardId;

    private EmojiconAutoMentionedTextView messageInput;
    private MentionAdapter mentionAdapter;
    private View completePanel;
    private MeetActionHandler meetActionHandler;
    private AnnotationConfig signatureConfig;
    private AlertDialog infoDialog;
    private LinearLayout docTitleLayout;
    protected RecyclerView docTitlePageRv;
    protected SignatureHelper signatureHelper;
    protected LinearLayout signAreaLayout;
    private SignFieldView signFieldJob;
    private SignFieldView signFieldFile;
    private SignFieldView signFieldDate;
    private SignFieldView signFieldTime;
    private SignFieldView signFieldTimeZone;
    private View signAreaDivider;
    private Button signAreaButton;
    private TextView signAreaTime;
    private boolean showToolbarOnce = false;
    private boolean signatureNeedRotate = false;
    private boolean mShowCamera = true;
    private boolean signatureCompleteShow = false;
    private boolean isCameraOpened = false;
    private FileMenuOptions mFileTypesForCreate;
    private MentionPopup mentionPopup;
    private DialogFragmentBase progressDialog;
    protected ActionBar actionBar;
    private long mLastClickTime = -1;
    private ChatController chatController;
    private View previewFragment;
    private boolean isSharing;
    private ChatItem chatItem;
    private int mLastClickId = -1;

    private int lastPosition = 0;
    private AlertDialog alertDialog;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    ActivityResultLauncher<Intent> selectResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::handleSelectResult
    );

    /*
     * Broadcast receiver for kill activity action
     */
    BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the kill action closes the host activity. Any other broadcast reaching this
            // receiver is ignored.
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // The binding can complete after the fragment has lost its activity. In that case the
            // service reference is not kept.
            if (getHostActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            RecordService.LocalBinder mBinder = (RecordService.LocalBinder) service;
            recordService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // After a disconnect recordService is null, and anything reading it must expect that.
            recordService = null;
        }
    };

    private CameraView cameraView = null;
    private int minVideoWindowSize = 0;
    private boolean videoCaptureAvailable = false;

    private ChoiceListener choiceListener;

    private void showDeleteDialog(Item entity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitle(getString(StringRes.confirm_delete_title));
        if (entity instanceof Document2) {
            // Document2 items get the signature-file wording in the delete confirmation. All other
            // items get the plain file message.
            builder.setMessage(getString(StringRes.confirm_delete_signature_file_message));
        } else {
            builder.setMessage(getString(StringRes.confirm_delete_file_message));
        }
        builder.setPositiveButton(getString(StringRes.delete), (d, which) -> onDeleteConfirmed(entity, d, which));
        builder.setNegativeButton(getString(StringRes.cancel), null);
        builder.show();
    }

    /**
     * Opens a page when the arguments carry "autoEnableComment" set to true.
     */
    private void openFlowFromArguments() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("autoEnableComment")) {
            boolean autoEnable = args.getBoolean("autoEnableComment", false);
            // The key is removed from the fragment's own arguments Bundle, so the flow opens at
            // most once. A later call finds no key and does nothing.
            args.remove("autoEnableComment");
            Item openedItem = getEntity();
            Item currentPage = getCurrentPage();
            Log.i(TAG, "openFlow: openedPage={}", openedItem);
            if (autoEnable) {
                // The page is opened only when the item named in the arguments is the page on
                // screen. With no such item, the current document is opened instead. A mismatch is
                // logged and nothing opens.
                if (openedItem != null && openedItem.equals(currentPage)) {
                    pageController.openPage(openedItem, args, true);
                } else if (openedItem == null) {
                    pageController.openPage(pageController.getCurrentDocument(), args, true);
                } else {
                    Log.e(TAG, "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    /**
     * start/stop video recording
     */
    private void doRecord(boolean open) {
        if (!isPendingSave) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }
        if (!open) {
            if (actionPanel != null) {
                actionPanel.exitAnnotationMode();
            }
            stopRecordingUi();
            if (pageController != null) {
                pageController.setLoading(false);
            }
            if (isPendingSave) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }
            if (storageMonitor != null) {
                storageMonitor.stop();
            }
        } else {
            FragmentActivity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            PermissionHelper.requestPermission(activity, REQ_REQUEST_AUDIO_PERMISSION, new PermissionRequest.Callback() {
                @Override
                public void onPermissionResult(int permType) {
                    if (isPendingSave) {
                        FeatureFlags featureFlags = FeatureFlags.getInstance();
                        if (featureFlags.isEnabled(FeatureFlags2.useRecordService)) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            storageMonitor = new ServiceStorageMonitor(getContext(), metrics.densityDpi);
                            ((ServiceStorageMonitor) storageMonitor).setRecordService(recordService);
                        } else {
                            storageMonitor = new SimpleStorageMonitor(getContext());
                        }
                    }
                    storageMonitor.setListener(PageViewFragment2.this);
                    if (pageController != null) {
                        pageController.setLoading(true);
                    }
                    storageMonitor.setPager(pager);
                    String videoFilePath = createVideoNoteFile();
                    storageMonitor.setVideoFile(videoFilePath);
                    storageMonitor.setCameraView(cameraView);
                }
            });
        }
    }

    private void openNoteAutoSaveSettings() {
        Item item = getCurrentPage();
        if (item instanceof Page) {
            // Auto-save settings exist only for Page items. Other types are logged and skipped.
            startActivity(NoteAutoSaveSettingsActivity.newPageIntent(getContext(), (Page) item));
        } else {
            Log.w(TAG, "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    private void openPageInStack() {
        Item item = getCurrentPage();
        BinderFile binderFile = null;
        Bundle bundle = null;
        BinderFileVO vo = new BinderFileVO();
        if (item instanceof Page) {
            Page page = (Page) item;
            bundle = new Bundle();
            // Mode 0 opens the plain file. Any other mode opens the page's document and flags the
            // value object as a sign file.
            if (AnnotationManager.getInstance().getMode() == 0) {
                binderFile = page.getFile();
                vo.setSignFile(false);
            } else {
                binderFile = page.getDocument();
                vo.setSignFile(true);
            }
            vo.setItemId(binderFile.getId());
            vo.setObjectId(binderFile.getObjectId());
            bundle.putParcelable("vo", ParcelUtils.toParcelable(vo));
        } else if (item instanceof BinderFile) {
            binderFile = (BinderFile) item;
            bundle = new Bundle();
            vo.setItemId(item.getId());
            vo.setObjectId(item.getObjectId());
            bundle.putParcelable("vo", ParcelUtils.toParcelable(vo));
        }
        // Items that are neither a Page nor a BinderFile leave the bundle null and are ignored.
        if (bundle == null) {
            return;
        }
        // Only files with more than one page open the multi-page stack. For a single page the
        // prepared bundle is dropped and nothing opens.
        if (binderFile != null && binderFile.getPageCount() > 1) {
            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("BinderObjectVO", ParcelUtils.toParcelable(binderVO));
            // open the multi-page activity
            ActivityNavigator.openStackActivity(getContext(), MXStackActivity.class, MultiPageFragment.class, bundle);
        }
    }

    private void performSign(boolean disablePublic) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        PermissionRequest.Callback callback = new PermissionRequest.Callback() {
            @Override
            public void onPermissionResult(int permType) {
                Item entity = getCurrentPage();
                // In mode 3 the signing target is the controller's current document rather than
                // the visible page. The two checks below are independent: a Page goes through
                // openFile, and a BinderFile through the shared-item or folder path.
                if (AnnotationManager.getInstance().getMode() == 3) {
                    entity = pageController.getCurrentDocument();
                }
                if (entity != null) {
                    if (entity instanceof Page) {
                        final Item target = entity;
                        DownloadHelper.openFile(getHostActivity(), (FileManager) pageController, (Page) entity, new DownloadHelper.DownloadCallback() {
                            @Override
                            public void onPagesUpdated(String url, List<Page> pages, boolean editable) {
                                if (pageController != null) {
                                    pageController.updateAnnotations(url, pages, editable);
                                }
                            }

                            @Override
                            public void onSignatureApplied(String fileUri, Attachment2 sign) {
                                if (pageController != null) {
                                    // The captured target is the item chosen when permission was
                                    // granted. The signature is applied to that item even if the
                                    // visible page changes while the download runs.
                                    pageController.applySignature(fileUri, sign, target);
                                }
                            }
                        });
                    }
                }
                if (entity != null) {
                    if (entity instanceof BinderFile) {
                        final Item target = entity;
                        if (disablePublic) {
                            DownloadHelper.openSharedItem(getHostActivity(), (FileManager) pageController, (Document2) entity, new DownloadHelper.DownloadCallback() {
                                @Override
                                public void onPagesUpdated(String url, List<Page> pages, boolean editable) {
                                    if (pageController != null) {
                                        pageController.updateAnnotations(url, pages, editable);
                                    }
                                }

                                @Override
                                public void onSignatureApplied(String fileUri, Attachment2 sign) {
                                    if (pageController != null) {
                                        pageController.applySignature(fileUri, sign, target);
                                    }
                                }
                            });
                        } else {
                            DownloadHelper.openFolder(getHostActivity(), (FileManager) pageController, (BinderFile) entity, new DownloadHelper.DownloadCallback() {
                                @Override
                                public void onPagesUpdated(String url, List<Page> newPages, boolean editable) {
                                    if (pageController != null) {
                                        pageController.updateAnnotations(url, newPages, editable);
                                    }
                                }

                                @Override
                                public void onSignatureApplied(String url, Attachment2 sign) {
                                    // When the arguments carry a view token, the signature URL is
                                    // rebuilt from the file id, the signature sequence and the
                                    // token. File id 42, sequence 3 and token abc give
                                    // "/signature/42/3?t=abc".
                                    if (getArguments().containsKey("key_view_token")) {
                                        url = "/signature/" + ((BinderFile) target).getFileId() + "/" + sign.getSequence() + "?t="
                                                + getArguments().getString("key_view_token");
                                    }
                                    if (pageController != null) {
                                        pageController.applySignature(url, sign, target);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
        // All signing work happens inside the callback, after the download permission result
        // arrives.
        PermissionHelper.requestPermission(activity, PERMISSIONS_REQUEST_DOWNLOAD, callback);
    }

    private Item getTargetItem() {
        int mode = AnnotationManager.getInstance().getMode();
        Item item = null;
        // Mode 3 takes the controller's current document. The result is null while no controller
        // is set.
        if (mode == 3) {
            if (pageController != null) {
                item = pageController.getCurrentDocument();
            }
        } else {
            Item current = getCurrentPage();
            if (current == null) {
                // Before any page is current, the item the fragment was opened with is used.
                current = initialItem;
            }
            if (current instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) current;
                Attachment2 signature = binderFile.getSignature();
                // a file whose signature has status 20 and no source is not a target
                if (signature != null && signature.getStatus() == 20 && binderFile.getSourceObject() == null) {
                    return null;
                }
            }
            item = current;
        }
        return item;
    }

    private void performEditableBy() {
        Log.d(TAG, "performEditableBy: ");
        Item item = getCurrentPage();
        // Only Page items can change who may edit them. Other types are logged and skipped.
        if (item instanceof Page) {
            startActivity(EditableByActivity.newPageIntent(getContext(), (Page) item));
        } else {
            Log.w(TAG, "performEditableBy: invalid page type!");
        }
    }

    private Parcelable getFolderParcelable() {
        Bundle args = getArguments();
        if (args != null) {
            // Returns null when the fragment has no arguments or no "folder" entry.
            return args.getParcelable("folder");
        }
        return null;
    }

    private void showRearrangePagesDialog() {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getHostActivity());
        builder.setPositiveButton(StringRes.confirm, this);
        builder.setNegativeButton(StringRes.cancel);
        builder.setMessage(StringRes.rearrange_pages_message);
        builder.setTitle(StringRes.rearrange_pages_title);

        super.showDialogFragment(builder.build(), "rearrange_pages_dlg");
    }

    private void onSignFileSelected(Document2 signFile) {
        this.signFileUrl = UserNameUtil.getPreferredName(signFile.getCreator());
        if (pageController != null) {
            pageController.deleteDocument(signFile);
        }
    }

    private String getContentLibraryDstBinderId() {
        // Returns an empty string, never null, when the argument is absent.
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            return getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return "";
    }

    private void showRenameDialog(Item entity) {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getHostActivity());
        builder.setPositiveButton(AppContext.getString(StringRes.save), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancel));

        Bundle args = new Bundle();
        Item binderFile = null;
        if (entity instanceof Page) {
            binderFile = ((Page) entity).getFile();
        } else if (entity instanceof BinderFile) {
            binderFile = (BinderFile) entity;
        }
        if (binderFile != null) {
            BinderFileVO entityVO = new BinderFileVO();
            entityVO.setItemId(binderFile.getId());
            entityVO.setObjectId(binderFile.getObjectId());
            // Document2 files are flagged as sign files so the rename applies to the signature
            // document.
            entityVO.setSignFile(binderFile instanceof Document2);
            args.putParcelable("entity", ParcelUtils.toParcelable(entityVO));
        } else {
            // Anything without an owning file, such as a page whose getFile returned null, is
            // renamed as a page.
            EntityVO entityVO = new BinderPageVO();
            entityVO.setItemId(entity.getId());
            entityVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", ParcelUtils.toParcelable(entityVO));
        }

        String title = PageUtils.getDisplayTitle(entity);
        // A non-empty display title pre-fills the field. Otherwise the page number is used where
        // an index is found; index 0 shows as page 1. With -1 the field starts empty.
        if (!TextUtils.isEmpty(title)) {
            args.putString("defaultText", TextFormatter.format(title));
        } else {
            int idx = super.removePage(entity);
            if (idx != -1) {
                args.putString("defaultText", AppContext.formatString(StringRes.page_number_format, (idx + 1)));
            }
        }

        builder.setArguments(args);
        builder.setListener(this);
        builder.setTitle(StringRes.rename);
        super.showDialogFragment(builder.build(), "rename_dlg");
    }

    private BinderFolder getBinderFolder() {
        BinderFolder binderFolder = null;
        // Returns null unless the arguments carry a folder value object that can be read back.
        if (getArguments() != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.fromParcelable(getArguments().getParcelable("BinderFolderVO"));
            if (folderVO != null) {
                binderFolder = folderVO.toBinderFolder();
            }
        }
        return binderFolder;
    }

    private void refreshNote(Page page) {
        if (pageController != null) {
            // Refreshing a note here means locking its annotation through the presenter. Nothing
            // happens while no presenter is set.
            pageController.lockAnnotation(page);
        }
    }

    private boolean isPageEditable(Page page) {
        if (page == null) {
            return false;
        }
        // Pages with editor type 10 are editable only when the session settings allow note
        // editing. Every other type is editable, and a null page never is.
        if (page.getEditorType() == 10) {
            return SessionManager.getInstance().getSettings().isNoteEditAllowed();
        }
        return true;
    }

    private void startSignatureCapture(Item entity) {
        // The exporter is a shared singleton. Releasing it first drops state left by an earlier
        // item before the new file manager, activity and item are set.
        PageExporter.getInstance().release();
        // The presenter is used through its FileManager side here and in the download calls, so
        // the same object must implement both.
        PageExporter.getInstance().setFileManager((FileManager) pageController);
        PageExporter.getInstance().setActivity(getHostActivity());
        PageExporter.getInstance().setItem(entity);
        PageExporter.getInstance().prepareSave();
    }

    private void selectPage(final SignatureElement element) {
        final Item currentPage = pageController.createAnnotation(element);
        // createAnnotation returns the page that holds the element. When that is not the page on
        // screen, the pager has to switch first.
        if (!currentPage.equals(getCurrentPage())) {
            getPrimaryFragment2().clearPageState();
            pager.showPage(currentPage);
            // Refreshing and scrolling to the element are posted so they run on a later pass of
            // the main loop, after showPage has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getPrimaryFragment2().refreshPageView();
                    getPrimaryFragment2().showPageById(element.getId());
                }
            });
        } else {
            // show it directly
            getPrimaryFragment2().clearPageState();
            getPrimaryFragment2().showPageById(element.getId());
        }
    }


    /**
     * Initialize the signature settings
     */
    private void initSignatureSettings() {
        Room mBinder = getRoom();
        if (mBinder != null) {
            Workflow workflow = mBinder.getLastWorkflow();
            if (workflow != null) {
                // The option is enabled exactly when the room's last workflow is not optional.
                // Without a workflow the option is disabled and its value cleared. With no room
                // the previous option state stays as it was.
                AnnotationManager.getInstance().setOptionEnabled(!workflow.isOptional());
                AnnotationManager.getInstance().setOptionValue(workflow.getId());
            } else {
                AnnotationManager.getInstance().setOptionEnabled(false);
                AnnotationManager.getInstance().setOptionValue(null);
            }
        }
        AnnotationManager.getInstance().setTitleText(getContext().getString(StringRes.signature_title));
        AnnotationManager.getInstance().setSubtitleText(getContext().getString(StringRes.signature_subtitle));
        AnnotationManager.getInstance().setCancelText(getContext().getString(StringRes.signature_cancel));
        AnnotationManager.getInstance().setConfirmText(getContext().getString(StringRes.signature_confirm));
        AnnotationManager.getInstance().setClearText(getContext().getString(StringRes.signature_clear));
        AnnotationManager.getInstance().setTextSize(12.0f);
        AnnotationManager.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        AnnotationManager.getInstance().setResources(getContext().getResources());

        String checkboxEmpty = AppContext.getBasePath() + "/signature_checkbox_empty.png";
        String checkboxChecked = AppContext.getBasePath() + "/signature_checkbox_checked.png";
        String radioEmpty = AppContext.getBasePath() + "/signature_radio_button_empty.png";
        String radioChecked = AppContext.getBasePath() + "/signature_radio_button_checked.png";
        File emptyFile = new File(checkboxEmpty);
        File checkedFile = new File(checkboxChecked);
        // Each bundled bitmap is written to the base path only when no regular file is there yet.
        // Later calls reuse the files already written.
        if (!emptyFile.isFile() || !emptyFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), ResourceIds.signature_checkbox_empty), emptyFile);
        }
        if (!checkedFile.isFile() || !checkedFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), ResourceIds.signature_checkbox_checked), checkedFile);
        }
        AnnotationManager.getInstance().setCheckboxEmptyPath(checkboxEmpty);
        AnnotationManager.getInstance().setCheckboxCheckedPath(checkboxChecked);
        File emptyRadioFile = new File(radioEmpty);
        File checkedRadioFile = new File(radioChecked);
        if (!emptyRadioFile.isFile() || !emptyRadioFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), ResourceIds.signature_radio_button_empty), emptyRadioFile);
        }
        if (!checkedRadioFile.isFile() || !checkedRadioFile.exists()) {
            AndroidUtils.saveBitmapToFile(BitmapFactory.decodeResource(getResources(), ResourceIds.signature_radio_button_checked), checkedRadioFile);
        }
        AnnotationManager.getInstance().setRadioCheckedPath(radioChecked);
        AnnotationManager.getInstance().setRadioEmptyPath(radioEmpty);
        // initialize is called after every text, size, density and image path above has been set
        // on the shared manager.
        AnnotationManager.getInstance().initialize();
        // The base path is passed to the manager only for anonymous boards, and only after
        // initialize.
        if (binder != null && binder.isAnonymousBoard()) {
            AnnotationManager.getInstance().setBasePath(AppContext.getBasePath());
        }
    }

    /**
     * Animate the progress to the dest progress:
     *
     * @param percent the destination progress in percent
     */
    private void animateProgress(final ProgressBar bar, int percent) {
        // Progress is kept in hundredths of a percent, so 45 percent means a bar value of 4500.
        // When the bar already shows that value, no animator is created.
        if (bar.getProgress() == percent * 100) {
            return;
        }
        // The animation starts from whatever the bar shows now, not from zero, and lasts 1000 ms.
        // Going from 2000 to 4500 steps the bar through the values in between.
        final ValueAnimator animator = ValueAnimator.ofInt(bar.getProgress(), percent * 100).setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                bar.setProgress((Integer) valueAnimator.getAnimatedValue());
            }
        });
        animator.start();
    }

}
