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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import sdk.ChatItem;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.mepsdk.profile.ConversationMembersViewModel;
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
import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderFile;
import model.BinderFolder;
import app.model.Document2;
import app.model.Flow;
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
import signee.SignatureHelper;
import app.util.BinderTasks;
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
import annotation.TextTagData;
import dialog.AlertDialogBuilder;
import choice.ChoiceListener;
import app.config.FeatureFlags;
import parcel.ParcelUtils;
import app.core.AppContext;
import java.io.File;
import java.util.List;
import android.content.DialogInterface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.activity.result.ActivityResult;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageFragment;
import com.belrazo.binder.ui.pager.PageFragmentAdapter;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import actionsheet.ActionSheet;
import app.binder.signee.ThumbnailAdapter;
import app.model.SigningRequest;
import res.Ids;
import app.SrStatusUtil;
import config.Strings;
import com.belrazo.mepsdk.account.AccountManager;
import app.util.BinderUtil;
import app.util.WorkflowUtil;
import bus.EventDispatcher;
import choice.SelectChoiceListener;
import event.BusEvent;
import folder.SelectFolderFragment;
import rearrange.RearrangeFragment;
import support.FeatureSupport;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.ViewGroup;
import androidx.appcompat.widget.PopupMenu;
import app.model.UserBinder;
import app.binder.view.PageTouchArgs;
import app.config.AppServices;
import app.config.ColorRes;
import app.config.DimenRes;
import app.config.LayoutRes;
import core.PluralRes;
import app.meet.ResultCallback;
import fileinfo.FileInfoFragment;
import app.sign.decline.SignStatusFragment;
import util.ItemPermissions;
import app.util.ItemUtils;
import com.belrazo.binder.ui.action.NewActionActivity;
import app.chat.ChatBinderRef;
import livechat.ClientDelegate;
import user.UserManager;
import esign.WillSubmitESignListener;
import mandatory.MandatoryReadAttachmentVO;
import selectbinder.SelectBinderFragment;
import color.ColorUtils2;
import java.io.IOException;
import android.media.MediaMetadataRetriever;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.binder.ui.page.image.PageImageFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.util.IOUtilsCompat;
import app.PdfViewFragment;
import app.dateformat.DateFormatUtils;
import app.model.BinderMember;
import app.model.CommentPosition;
import app.model.User;
import app.config.IdRes;
import tools.AnnotationFragment;
import util.ActivityExitUtil;
import app.util.MemberListUpdater;
import app.util.UserCapUtil;
import video.VideoFragment;
import java.io.FileInputStream;
import android.graphics.Bitmap;
import android.widget.Toast;
import com.belrazo.binder.ui.common.PreferenceUtil;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PagePane;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.meetsdk.VideoCamera;
import core.CoBrowseTabListener;
import model.BinderFeed;
import model.BinderPage;
import app.model.Element2;
import model.PositionTag;
import app.config.ArrayRes;
import sdk.BoolRes;
import app.config.DrawableRes;
import java.util.ArrayList;
import esign.ChoiceListFragment;
import branding.BrandingConfig;
import broadcast.BroadcastManager;
import choice.ChoiceCallback;
import app.config.FeatureConfig;
import app.core.Actions;
import app.sign.decline.DeclineSignRequestFragment;
import export.ExportManager;
import app.util.ImageRecycler;
import util.WatermarkUtils;
import android.content.ClipData;
import android.view.Gravity;
import drawing.ToolType;
import app.element.ElementInfo;
import app.util.TransactionHelper;
import presenter.FileBrowserPresenterImpl;
import signing.ElementUtils;
import android.app.Activity;
import android.content.IntentFilter;
import android.view.MenuInflater;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import pdf.PdfDocument;
import pdf.PdfDocumentImpl;
import app.config.MenuRes;
import model.Entity;
import app.util.FileUriUtil;
import util.FileUrlUtil;
import util.MenuPermissions;
import app.util.ViewModelFactory;
import app.data.Resource;
import bus.EventHub;
import app.user.ControllerRegistry;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ViewStub;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.belrazo.binder.ui.pager.PageGroupAdapter;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.widget.MenuButton;
import event.EditEvent;
import permission.PermissionHelper;
import res.Attrs;
import res.Layouts;
import res.Dimens;
import roster.RosterEvent;
import app.flow2.DocumentInfo;
import app.model.BinderUser;
import app.util.SnackbarUtils;
import filepicker.FileSelectFragment;
import flow.AnnotationFlow;
import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

public class PageViewFragment2 extends PageViewFragment implements AnnotationToolListener, ToggleListener, FileBrowserView, SignatureHelper.SignatureListener,
        StorageMonitor.StorageListener, FloatingWindowService.Listener, PageSelectionListener, AnnotationLayer.AnnotationLayerListener {
    private static final String TAG = "PageView";
    /**
     * Request code for the download permission asked for in performSign; downloadFile passes the
     * same number as a literal, so both requests share one code.
     */
    private static final int PERMISSIONS_REQUEST_DOWNLOAD = 20160;
    /**
     * Request code for the audio permission asked for in doRecord before recording starts; the
     * no-argument onCancelClicked passes the same number as a literal.
     */
    private static final int REQ_REQUEST_AUDIO_PERMISSION = 20190;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. selectPage, showSign, signFrom, onPageSelected2 and others use it to run UI
     * work after the calling code has returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Inflated from the action panel stub in onViewCreated and set back to null in onDestroy.
     * Methods that use it without a null check must only run between those two points.
     */
    protected PageDetailActionPanel actionPanel;
    private View contentView;
    /**
     * The presenter created in onCreate (a FileBrowserPresenterImpl, also kept in presenter).
     * Several methods cast it to FileManager for DownloadHelper, PageExporter and ExportManager;
     * onDestroy cleans it up and clears it, and most callers check for null.
     */
    private FileBrowserPresenter pageController;
    /**
     * Built in doRecord's permission callback: a ServiceStorageMonitor when the useRecordService
     * flag is on, otherwise a SimpleStorageMonitor. It reports through onStorageLevelChanged and
     * is detached in onDestroy.
     */
    private StorageMonitor storageMonitor;
    private boolean isPendingSave = false;
    private RecordService recordService = null;
    /**
     * Set when onEraseClicked binds RecordService. onDestroy unbinds conn only while this is true,
     * then clears it and recordService.
     */
    private boolean recordServiceBound = false;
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
    protected ThumbnailAdapter signatureHelper;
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
    private ConversationMembersViewModel chatController;
    private View previewFragment;
    private boolean isSharing;
    private ChatItem chatItem;
    private int mLastClickId = -1;

    private int lastPosition = 0;
    /**
     * Shared by showEmptyView and canNavigate, so each builds its dialog once and shows it again
     * later; onDismissChoice clears it so that canNavigate builds a fresh one.
     */
    private AlertDialog alertDialog;

    /**
     * Registered while the fragment object is constructed, which meets the rule that
     * registerForActivityResult be called before the fragment is created. showChoiceSelector
     * launches it, and handleSelectResult receives the outcome.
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
            // Only the "action_kill_activity" action finishes the host activity; any other action
            // is ignored.
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };

    /**
     * Connection that onEraseClicked uses to bind RecordService. It only records the service
     * reference, which doRecord hands to a ServiceStorageMonitor and onActivityResult uses to
     * start screen projection.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // If the connection completes after the fragment has left its activity, recordService
            // stays null, so later recording steps see no service.
            if (getHostActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            // The cast holds for an in-process RecordService whose onBind returns its LocalBinder.
            RecordService.LocalBinder mBinder = (RecordService.LocalBinder) service;
            recordService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // After a disconnect the reference is dropped, but recordServiceBound stays true, so
            // onDestroy still unbinds.
            recordService = null;
        }
    };

    /**
     * Preview view handed to the storage monitor. setCameraView keeps it in step and also forwards
     * it to an existing monitor.
     */
    private CameraView cameraView = null;
    private int minVideoWindowSize = 0;
    private boolean videoCaptureAvailable = false;

    private ChoiceListener choiceListener;

    /**
     * Confirmation before deleting (menu id 4 in both handleItemAction and handleSignMenuItem). A
     * Document2 gets the signature-file message and every other item the file message. The
     * positive button hands the item to onDeleteConfirmed; the negative one only dismisses.
     */
    private void showDeleteDialog(Item entity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setTitle(getString(StringRes.confirm_delete_title));
        if (entity instanceof Document2) {
            builder.setMessage(getString(StringRes.confirm_delete_signature_file_message));
        } else {
            builder.setMessage(getString(StringRes.confirm_delete_file_message));
        }
        builder.setPositiveButton(getString(StringRes.delete), (d, which) -> onDeleteConfirmed(entity, d, which));
        builder.setNegativeButton(getString(StringRes.cancel), null);
        builder.show();
    }

    /**
     * Acts once on the "autoEnableComment" argument. The key is removed before use, so later page
     * selections that reach this method from onPageSelected2's posted task find it gone. With the
     * flag true: the opened entity is reopened through the presenter when it is the page on
     * screen, the presenter's current document opens when there is no entity, and a mismatch is
     * only logged. With the flag false nothing opens.
     */
    private void openFlowFromArguments() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("autoEnableComment")) {
            boolean autoEnable = args.getBoolean("autoEnableComment", false);
            args.remove("autoEnableComment");
            Item openedItem = getEntity();
            Item currentPage = getCurrentPage();
            Log.i(TAG, "openFlow: openedPage={}", openedItem);
            if (autoEnable) {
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
        // Stops (open false) or prepares (open true) a clip recording. Below API 21 onCreate
        // leaves clipEnabled false, and both paths do nothing.
        if (!clipEnabled) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }
        // Stop path, in order: leave annotation mode, reset the recording controls, clear the
        // presenter's loading state, release both cameras, then stop the monitor.
        if (!open) {
            if (actionPanel != null) {
                actionPanel.exitAnnotationMode();
            }
            stopRecordingUi();
            if (pageController != null) {
                pageController.setLoading(false);
            }
            if (clipEnabled) {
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
            // Start path: the monitor is built and wired only inside the permission callback,
            // after the audio permission request returns.
            PermissionHelper.requestPermission(activity, REQ_REQUEST_AUDIO_PERMISSION, new PermissionRequest.Callback() {
                @Override
                public void onPermissionResult(int permType) {
                    if (clipEnabled) {
                        FeatureFlags featureFlags = FeatureFlags.getInstance();
                        // With useRecordService the monitor needs the display density and the
                        // RecordService bound by onEraseClicked. recordService is still null if
                        // that binding has not connected yet.
                        if (featureFlags.isEnabled(FeatureFlags2.useRecordService)) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            storageMonitor = new ServiceStorageMonitor(getContext(), metrics.densityDpi);
                            ((ServiceStorageMonitor) storageMonitor).setRecordService(recordService);
                        } else {
                            storageMonitor = new SimpleStorageMonitor(getContext());
                        }
                    }
                    // The monitor reports storage changes to onStorageLevelChanged on this
                    // fragment.
                    storageMonitor.setListener(PageViewFragment2.this);
                    if (pageController != null) {
                        pageController.setLoading(true);
                    }
                    // The pager, a fresh empty mp4 from createVideoNoteFile and the current camera
                    // view are handed over before recording; a camera started later reaches the
                    // monitor through setCameraView.
                    storageMonitor.setPager(pager);
                    String videoFilePath = createVideoNoteFile();
                    storageMonitor.setVideoFile(videoFilePath);
                    storageMonitor.setCameraView(cameraView);
                }
            });
        }
    }

    /**
     * Menu id 16 opens the note auto-save settings for a Page; a file or any other item is only
     * logged.
     */
    private void openNoteAutoSaveSettings() {
        Item item = getCurrentPage();
        if (item instanceof Page) {
            startActivity(NoteAutoSaveSettingsActivity.newPageIntent(getContext(), (Page) item));
        } else {
            Log.w(TAG, "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * Opens the multi-page view from the menu. For a Page, annotation mode 0 uses its file and any
     * other mode uses its sign document, flagged as a sign file; a BinderFile is used as it is.
     * Only a file with more than one page opens MultiPageFragment in a stack activity; a
     * single-page file or any other item does nothing.
     */
    private void openPageInStack() {
        Item item = getCurrentPage();
        BinderFile binderFile = null;
        Bundle bundle = null;
        BinderFileVO vo = new BinderFileVO();
        if (item instanceof Page) {
            Page page = (Page) item;
            bundle = new Bundle();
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
        if (bundle == null) {
            return;
        }
        // The binder travels as a BinderObjectVO beside the file VO, so MultiPageFragment gets
        // both.
        if (binderFile != null && binderFile.getPageCount() > 1) {
            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("BinderObjectVO", ParcelUtils.toParcelable(binderVO));
            // open the multi-page activity
            ActivityNavigator.openStackActivity(getContext(), MXStackActivity.class, MultiPageFragment.class, bundle);
        }
    }

    /**
     * Opens the current item for signing once the download permission callback runs; in annotation
     * mode 3 the presenter's current document replaces the page on screen. A Page goes through
     * DownloadHelper.openFile. A BinderFile goes through openSharedItem when disablePublic is true
     * (the item is then cast to Document2), or through openFolder otherwise. Each callback
     * forwards page links to updateAnnotations and signature links to applySignature, and skips
     * them once onDestroy has cleared the presenter.
     */
    private void performSign(boolean disablePublic) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        PermissionRequest.Callback callback = new PermissionRequest.Callback() {
            @Override
            public void onPermissionResult(int permType) {
                Item entity = getCurrentPage();
                if (AnnotationManager.getInstance().getMode() == 3) {
                    entity = pageController.getCurrentDocument();
                }
                if (entity != null) {
                    if (entity instanceof Page) {
                        // Captured as final so the download callbacks, which may run later, apply
                        // the signature to the item chosen now rather than to whatever page is
                        // current then.
                        final Item target = entity;
                        DownloadHelper.openFile(getHostActivity(), (FileManager) pageController, (Page) entity, new DownloadHelper.DownloadCallback() {
                            @Override
                            public void onPagesLink(String url, List<Page> pages, boolean editable) {
                                if (pageController != null) {
                                    pageController.updateAnnotations(url, pages, editable);
                                }
                            }

                            @Override
                            public void onBinderLink(String fileUri, Attachment2 sign) {
                                if (pageController != null) {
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
                                public void onPagesLink(String url, List<Page> pages, boolean editable) {
                                    if (pageController != null) {
                                        pageController.updateAnnotations(url, pages, editable);
                                    }
                                }

                                @Override
                                public void onBinderLink(String fileUri, Attachment2 sign) {
                                    if (pageController != null) {
                                        pageController.applySignature(fileUri, sign, target);
                                    }
                                }
                            });
                        } else {
                            DownloadHelper.openFolder(getHostActivity(), (FileManager) pageController, (BinderFile) entity, new DownloadHelper.DownloadCallback() {
                                @Override
                                public void onPagesLink(String url, List<Page> newPages, boolean editable) {
                                    if (pageController != null) {
                                        pageController.updateAnnotations(url, newPages, editable);
                                    }
                                }

                                @Override
                                public void onBinderLink(String url, Attachment2 sign) {
                                    // With a "key_view_token" argument the link given is replaced:
                                    // for file id F1, signature sequence 3 and token abc, the URL
                                    // becomes "/signature/F1/3?t=abc".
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
        // Request code PERMISSIONS_REQUEST_DOWNLOAD; everything above runs in the callback.
        PermissionHelper.requestPermission(activity, PERMISSIONS_REQUEST_DOWNLOAD, callback);
    }

    /**
     * Chooses the item a signing action targets: the presenter's current document in mode 3,
     * otherwise the page on screen or, before any page is current, initialItem. Null comes back
     * when mode 3 has no presenter, or when the status rule below excludes the file.
     */
    private Item getTargetItem() {
        int mode = AnnotationManager.getInstance().getMode();
        Item item = null;
        if (mode == 3) {
            if (pageController != null) {
                item = pageController.getCurrentDocument();
            }
        } else {
            Item current = getCurrentPage();
            if (current == null) {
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

    /**
     * Menu id 22 opens the editable-by screen for a Page; other items are only logged.
     */
    private void performEditableBy() {
        Log.d(TAG, "performEditableBy: ");
        Item item = getCurrentPage();
        if (item instanceof Page) {
            startActivity(EditableByActivity.newPageIntent(getContext(), (Page) item));
        } else {
            Log.w(TAG, "performEditableBy: invalid page type!");
        }
    }

    /**
     * The "folder" argument, which onRecordStopped passes on unchanged to the video screen. Null
     * when there are no arguments or no such key.
     */
    private Parcelable getFolderParcelable() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getParcelable("folder");
        }
        return null;
    }

    /**
     * Asks before rearranging. The dialog's tag routes its confirm action through onDialogAction
     * to performRearrange, and this fragment is the positive listener.
     */
    private void showRearrangePagesDialog() {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getHostActivity());
        builder.setPositiveButton(StringRes.confirm, this);
        builder.setNegativeButton(StringRes.cancel);
        builder.setMessage(StringRes.rearrange_pages_message);
        builder.setTitle(StringRes.rearrange_pages_title);

        super.showDialogFragment(builder.build(), "rearrange_pages_dlg");
    }

    /**
     * Stores the sign file creator's preferred name in signFileUrl (onSignNowClicked only tests it
     * for emptiness), then hands the file to the presenter's deleteDocument. Every sign flow calls
     * it: startSignNow, signFrom, signNow, startSignFromPage, startSignFlow and onDocumentReady.
     */
    private void onSignFileSelected(Document2 signFile) {
        this.signFileUrl = UserNameUtil.getPreferredName(signFile.getCreator());
        if (pageController != null) {
            pageController.deleteDocument(signFile);
        }
    }

    /**
     * Destination binder id for content-library sign files, read from the launch arguments. An
     * empty string comes back when the key is missing.
     */
    private String getContentLibraryDstBinderId() {
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            return getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return "";
    }

    /**
     * Rename dialog for a page or file (menu id 5 in both menus). A Page with a file, or a
     * BinderFile, carries a BinderFileVO, flagged as a sign file for a Document2; a page without a
     * file carries a BinderPageVO. createDialogView fills the input from defaultText, and
     * onDialogAction applies the result under the same tag.
     */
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
            entityVO.setSignFile(binderFile instanceof Document2);
            args.putParcelable("entity", ParcelUtils.toParcelable(entityVO));
        } else {
            EntityVO entityVO = new BinderPageVO();
            entityVO.setItemId(entity.getId());
            entityVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", ParcelUtils.toParcelable(entityVO));
        }

        String title = PageUtils.getDisplayTitle(entity);
        if (!TextUtils.isEmpty(title)) {
            args.putString("defaultText", TextFormatter.format(title));
        } else {
            // Without a title, the default is the item's place in the pager counting from one: an
            // item at index 2 gets page number 3. An item not in the pager gets no default.
            int idx = pagerAdapter.getPages().indexOf(entity);
            if (idx != -1) {
                args.putString("defaultText", AppContext.formatString(StringRes.page_number_format, (idx + 1)));
            }
        }

        builder.setArguments(args);
        builder.setListener(this);
        builder.setTitle(StringRes.rename);
        super.showDialogFragment(builder.build(), "rename_dlg");
    }

    /**
     * Folder passed to createSignFile in the content-library branch of onOptionsItemSelected. Null
     * when the "BinderFolderVO" argument is missing or does not unwrap.
     */
    private BinderFolder getBinderFolder() {
        BinderFolder binderFolder = null;
        if (getArguments() != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.fromParcelable(getArguments().getParcelable("BinderFolderVO"));
            if (folderVO != null) {
                binderFolder = folderVO.toBinderFolder();
            }
        }
        return binderFolder;
    }

    /**
     * Menu id 2 passes the page to the presenter's lockAnnotation.
     */
    private void refreshNote(Page page) {
        if (pageController != null) {
            pageController.lockAnnotation(page);
        }
    }

    /**
     * Pages with editor type 10 follow the session's note-edit setting, any other page is
     * editable, and null is not. onReset shows the not-allowed dialog for a page this rejects, and
     * menu id 22 requires it.
     */
    private boolean isPageEditable(Page page) {
        if (page == null) {
            return false;
        }
        if (page.getEditorType() == 10) {
            return SessionManager.getInstance().getSettings().isNoteEditAllowed();
        }
        return true;
    }

    /**
     * Menu id 9. The shared PageExporter is released first so no earlier item or activity carries
     * over; it is then given the presenter, the activity and the item before prepareSave.
     */
    private void startSignatureCapture(Item entity) {
        PageExporter.getInstance().release();
        PageExporter.getInstance().setFileManager((FileManager) pageController);
        PageExporter.getInstance().setActivity(getHostActivity());
        PageExporter.getInstance().setItem(entity);
        PageExporter.getInstance().prepareSave();
    }

    /**
     * Shows the page the presenter resolves for a signature element, then the element on it. When
     * that page is not on screen the pager switches first, and the refresh and the element lookup
     * are posted so they reach the primary fragment after the switch.
     */
    private void selectPage(final SignatureElement element) {
        final Item currentPage = pageController.createAnnotation(element);
        if (!currentPage.equals(getCurrentPage())) {
            getPrimaryFragment2().clearPageState();
            pager.showPage(currentPage);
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
        // Fills the AnnotationManager singleton before a sign flow: the workflow option, dialog
        // texts, text size, density and resources, then the checkbox and radio images, and only
        // after that initialize. startSignNow, signFrom, startSignFromPage, startSignFlow and
        // onDocumentReady call it.
        Room mBinder = getRoom();
        if (mBinder != null) {
            Workflow workflow = mBinder.getLastWorkflow();
            // With a last workflow, the option is enabled when the workflow is not optional and
            // carries the workflow id; without one the option is off and null. A fragment with no
            // room keeps the earlier values.
            if (workflow != null) {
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

        // Each of the four images is written under the app base path from bundled resources when
        // no regular file is there; otherwise only the path is passed on.
        String checkboxEmpty = AppContext.getBasePath() + "/signature_checkbox_empty.png";
        String checkboxChecked = AppContext.getBasePath() + "/signature_checkbox_checked.png";
        String radioEmpty = AppContext.getBasePath() + "/signature_radio_button_empty.png";
        String radioChecked = AppContext.getBasePath() + "/signature_radio_button_checked.png";
        File emptyFile = new File(checkboxEmpty);
        File checkedFile = new File(checkboxChecked);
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
        AnnotationManager.getInstance().initialize();
        // Anonymous boards also get the base path, after initialize.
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
        // The bar counts in hundredths of a unit, so percent 3 means 300: from 200 the bar
        // animates to 300 over one second. A bar already at the target is left alone.
        // updateProgressBar passes the signer's page count here.
        if (bar.getProgress() == percent * 100) {
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofInt(bar.getProgress(), percent * 100).setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                bar.setProgress((Integer) valueAnimator.getAnimatedValue());
            }
        });
        animator.start();
    }


    // ---- members from PageViewFragment2.2.java ----



    private FileBrowserPresenter presenter;
    /**
     * The signers' bar container. onViewCreated makes this fragment its drag listener, and
     * buildSignatureBar uses its height as the drag shadow offset.
     */
    protected LinearLayout dragContainer;
    protected RecyclerView pageRecyclerView;
    protected MenuItem infoMenuItem;
    protected MenuItem optionsMenuItem;
    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;
    private LinearLayout annotationContainer;
    private ConstraintLayout progressContainer;
    private TextView progressText;
    private TextView progressCountView;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton confirmButton;
    private SelectChoiceListener selectChoiceListener;

    /**
     * Last camera requested by onStartCamera, onStartFullScreenCamera or the clip panel;
     * startFullscreenCamera and the overlay-permission result start this camera.
     */
    private int cameraId;
    private boolean isPanelShown;
    /**
     * In startFullscreenCamera's permission callback this chooses between the full-screen camera
     * (true) and the floating window (false).
     */
    private boolean fullScreenCamera;
    /**
     * Read from the "extra_is_view_only" argument in onViewCreated. It hides many menu entries and
     * decides whether updateButtons expands or toggles the action panel.
     */
    private boolean editMode;
    private boolean canDoPositionComments;
    /**
     * Read from "extra_is_show_more_button"; it shows or hides the more menu item.
     */
    private boolean canRearrange = true;
    /**
     * Set in onCreate from the API level (21 and above). It gates recording, the camera teardown
     * and the clip panel.
     */
    private boolean clipEnabled = false;
    private boolean fromTransactionOverview = false;
    /**
     * One-shot flag raised before delete and move: the next canNavigate call returns false and
     * clears it.
     */
    private boolean consumeBackPress;
    /**
     * Workflow step position from "workflow_step_position". showTitle fills it from the current
     * document while it is -1 and shows the document's name once it is set; onSizeClicked resets
     * it to 0.
     */
    private int pageIndex = -1;

    private AnnotationConfig annotationConfig;

    /**
     * Binds the signer's progress strip. The confirm button routes to onClick, which finishes
     * either the selected element or the signing.
     */
    private void bindProgressViews(View root) {
        progressContainer = root.findViewById(Ids.cl_progress_container);
        progressText = root.findViewById(Ids.tv_process_state);
        progressCountView = root.findViewById(Ids.tv_current_size);
        progressIndicator = root.findViewById(Ids.pb_progress);

        confirmButton = root.findViewById(Ids.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    /**
     * True when the first pending signee of the presenter's current document is this user's signee
     * and its sign state is 2; false when there is no current document.
     */
    private boolean isSignPageActive() {
        Document2 document = presenter.getCurrentDocument();
        if (document != null) {
            Item activeSignee = document.getFirstPendingSignee();
            SigningRequest mySignee = document.getMySignee();
            return activeSignee != null && mySignee != null && activeSignee.equals(mySignee)
                    && document.getFirstPendingSignee().getSignState() == 2;
        }
        return false;
    }

    private void setPanelEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.onEnabledChanged(enabled);
        }
    }

    /**
     * Clip mode comes from the "binder-clip" launch argument. In it the host activity closes after
     * a recording stops or after the full-screen camera fails.
     */
    private boolean isClipMode() {
        Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean("binder-clip", false);
    }

    /**
     * Keeps the field and an existing storage monitor's preview on the same view; passing null
     * detaches the preview when a camera stops.
     */
    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (storageMonitor != null) {
            storageMonitor.setPreviewView(cameraView);
        }
    }

    /**
     * The camera needs a binder that is not user type, no page loaded yet, the presenter's
     * permission to open the page on screen, the annotation config's camera allowance when there
     * is a config, and the account config's availability, taken as true when the account has no
     * config.
     */
    private boolean canOpenCamera() {
        boolean canOpen = !binder.isUserType() && !pageLoaded && presenter.canOpenPage(getCurrentPage());
        if (annotationConfig != null) {
            canOpen = canOpen && annotationConfig.isCameraAllowed();
        }
        boolean hasFolderConfig = AccountManager.getInstance().getConfig() != null ? AccountManager.getInstance().getConfig().isAvailable() : true;
        return canOpen && hasFolderConfig;
    }

    /**
     * Shows the file name of the page or file on screen, but only while the presenter has no
     * current document; sign documents set their own titles.
     */
    private void updateTitleForItem(Item item) {
        if (presenter.getCurrentDocument() != null) {
            return;
        }

        String title = null;
        if (item instanceof Page) {
            Page page = (Page) item;
            BinderFile file = page.getFile();
            title = file != null ? file.getName() : null;
        } else if (item instanceof BinderFile) {
            BinderFile file = (BinderFile) item;
            title = file.getName();
        }
        if (actionBar != null) {
            showTitle(title);
        }
    }

    /**
     * Refresh the primary page view.
     */
    private void refreshPrimaryPage() {
        // Position comments follow canShowAnnotation, and an image page also gets this fragment as
        // its position-comment drag listener. Pages are refreshed only outside a sign session.
        PageFragmentAdapter adapter = pagerAdapter;
        if (adapter != null && adapter.getCurrentFragment() != null) {
            PageFragment fragment = (PageFragment) pagerAdapter.getCurrentFragment();
            fragment.setPositionCommentEnabled(canShowAnnotation());

            if (getPrimaryFragment().getCurrentFragment() instanceof ImagePageFragment) {
                ImagePageFragment imgPageFragment = (ImagePageFragment) getPrimaryFragment().getCurrentFragment();
                imgPageFragment.setPositionCommentDragListener(this);
            }
        }

        if (!isSignSessionActive()) {
            refreshPages();
        }
    }

    /**
     * Only ACD rooms can count as closed. When the room's SR status is not a valid one, the
     * app-wide office status is checked; a valid SR status means open.
     */
    private boolean isOfficeClosed(Room srRoom) {
        if (srRoom != null && srRoom.isAcd()) { // For SR rooms, check the office status.
            boolean result = false;
            if (!SrStatusUtil.isValidSrStatus((int) srRoom.getAcdSrStatus())) {
                int officeStatus = AppContext.getInstance().getOfficeStatus().getValue();
                Log.d("PageView", "isOfficeClosed: office status={}", officeStatus);
                // 60 means the office is closed
                result = officeStatus == 60;
            }
            return result;
        }
        return false;
    }

    /**
     * A Page with a file opens that file in the presenter, a page without one is reported as a
     * deleted annotation, and a BinderFile opens directly. Menu id 0 and highlightPage call it.
     */
    private void applyItemToController(Item item) {
        if (presenter != null) {
            if (item instanceof Page) {
                Page page = (Page) item;
                if (page.getFile() != null) {
                    presenter.openFile(page.getFile());
                } else {
                    presenter.onAnnotationDeleted(page);
                }
            } else if (item instanceof BinderFile) {
                presenter.openFile((BinderFile) item);
            }
        }
    }

    /**
     * Position comments need a sign session (the presenter busy) and the ANNOTATION flag. After
     * that they also need a visible or absent annotation config, an enabled account config, no
     * channel type, a binder that is not SR, and either editMode off or canDoPositionComments. In
     * every other case the answer is false.
     */
    private boolean canShowAnnotation() {
        boolean accountConfig = AccountManager.getInstance().getConfig().isEnabled();
        if (isSignSessionActive() && FeatureFlags.getInstance().isEnabled(FeatureFlags2.ANNOTATION)) {
            return (annotationConfig == null
                    || annotationConfig.isVisible())
                    && accountConfig
                    && !BinderUtil.hasChannelType(binder)
                    && !binder.isSr()
                    && (!editMode || canDoPositionComments);
        }
        return false;
    }

    /**
     * Non-cancelable notice whose only button, the negative one, posts bus event 222 and closes
     * the screen through onConfirmExit.
     */
    private void showDeleteConfirm(String title) {
        new AlertDialogBuilder(requireContext())
                .setTitle(getString(Strings.delete_file_confirm_title, title))
                .setCancelable(false)
                .setMessage(Strings.delete_file_confirm_msg)
                .setNegativeButton(Strings.OK, (dialog, which) -> onConfirmExit(dialog, which))
                .show();
    }

    /**
     * In mode 2 the given title is shown as it is. In other modes a current document fills
     * pageIndex from its workflow step the first time. While pageIndex stays -1 the given title
     * shows; once it is set, the document's display name replaces it. Example: with no document
     * and pageIndex -1, the title passed in is shown.
     */
    private void showTitle(String title) {
        if (actionBar == null) {
            return;
        }

        if (AnnotationManager.getInstance().getMode() == 2) {
            actionBar.setTitle(title);
            return;
        }

        if (presenter.getCurrentDocument() != null && pageIndex == -1) {
            pageIndex = WorkflowUtil.getStepPosition(binder, presenter.getCurrentDocument());
        }
        if (pageIndex == -1) {
            actionBar.setTitle(title);
        } else {
            if (presenter.getCurrentDocument() != null) {
                actionBar.setTitle(presenter.getCurrentDocument().getDisplayFileName());
            }
        }
    }

    /**
     * Fills the signers' bar for a document with at least one signee. With autoOpen the page
     * thumbnails hide and the first signer is selected, which builds the sign field bar.
     */
    private void showPages(boolean autoOpen, Document2 document) {
        if (signatureHelper != null && document != null && document.getSignees().size() > 0) {
            if (dragContainer != null) {
                dragContainer.setVisibility(View.VISIBLE);
            }
            signatureHelper.setItems(document.getSignees());
            signatureHelper.notifyDataSetChanged();

            if (autoOpen && pageRecyclerView != null) {
                pageRecyclerView.setVisibility(View.GONE);
            }
            selectFirstPage(autoOpen);
        }
    }

    /**
     * Only user-type binders can be pending here, and only when their last workflow has status 30.
     */
    private boolean isOfficeSignPending() {
        if (binder.isUserType()) {
            Workflow lastWorkflow = binder.getLastWorkflow();
            return lastWorkflow != null && lastWorkflow.getStatus() == 30;
        }
        return false;
    }

    /**
     * Positive action of showDeleteDialog(Item). It resolves the page's file or takes the file
     * itself, raises consumeBackPress so the next back press is swallowed once, and passes the
     * file to the presenter's onFileOpened. Any other kind of item passes null.
     */
    private void onDeleteConfirmed(Item item, DialogInterface dialog, int which) {
        BinderFile file = null;
        if (item instanceof Page) {
            Page page = (Page) item;
            file = page.getFile();
        } else if (item instanceof BinderFile) {
            file = (BinderFile) item;
        }

        if (presenter != null) {
            consumeBackPress = true;
            presenter.onFileOpened(file);
        }
    }

    /**
     * Action sheet shown before signing a document with a primary preview. Positive signs with
     * disablePublic true (the shared-item path), negative with false (the folder path).
     */
    private void showPermissionDialog() {
        ActionSheet dialog = new ActionSheet(getActivity());
        dialog.setListener(new ActionSheet.ActionListener() {
            @Override
            public void onNegative() {
                performSign(false);
            }

            @Override
            public void onPositive() {
                performSign(true);
            }
        });
        dialog.show();
    }

    /**
     * Password dialog under the "enter_password_dlg" tag. The file is copied into a BinderFileVO
     * so onDialogAction can rebuild it, and this fragment receives the positive, negative and
     * cancel events.
     */
    private void showPasswordDialog(BinderFile fileVO, String title, String message) {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(Strings.Open, this);
        builder.setNegativeButton(Strings.Cancel, this);
        builder.setOnCancelListener(this);
        Bundle args = new Bundle();
        BinderFileVO fileVO1 = new BinderFileVO();
        fileVO1.copyFrom(fileVO);
        args.putParcelable("entity", ParcelUtils.wrap(fileVO1));
        builder.setArguments(args);
        super.showDialogFragment(builder.build(), "enter_password_dlg");
    }

    /**
     * -1 is Activity.RESULT_OK. The picked value arrives under "arg_key_new_select_choice" and
     * goes to the listener stored by showChoiceSelector.
     */
    private void handleSelectResult(ActivityResult result) {
        if (result.getResultCode() == -1 && selectChoiceListener != null) {
            Intent intent = result.getData();
            String value = intent.getStringExtra("arg_key_new_select_choice");
            selectChoiceListener.onChoiceSelected(value);
        }
    }

    private void updateMenuVisibility() {
        if (infoMenuItem != null) {
            infoMenuItem.setVisible(canRearrange);
        }
        if (optionsMenuItem != null) {
            optionsMenuItem.setVisible(false);
        }
    }

    /**
     * Handles the items from onShareClicked: 115 passes false and any other id (116) passes true
     * as the last argument of setPageSelected, together with the page's current selected state.
     * Returning false leaves the menu's default handling in place.
     */
    private boolean handleMenuLock(MenuItem item) {
        if (item.getItemId() == 115) {
            presenter.setPageSelected(getCurrentPage(), presenter.isPageSelected(getCurrentPage()), false);
        } else {
            presenter.setPageSelected(getCurrentPage(), presenter.isPageSelected(getCurrentPage()), true);
        }
        return false;
    }

    private void refreshFragmentUi() {
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.refreshView();
        }
    }

    private void performSignAction(String signTitle) {
        // Offline, a posted checkPermissions repeats the network check and nothing is exported.
        // Online, the current item's document (for a Page) or the file itself is exported under
        // the sign title.
        if (!AndroidUtils.checkNetworkAndConnection(AppContext.getContext())) {
            mainHandler.post(() -> checkPermissions());
            return;
        }

        if (presenter != null) {
            Item currentItem = getPrimaryFragment().getCurrentItem();
            if (currentItem instanceof Page) {
                Page page = (Page) currentItem;
                presenter.exportFile(page.getDocument(), signTitle);
            } else if (currentItem instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) currentItem;
                presenter.exportFile(binderFile, signTitle);
            }
        }
    }

    private void performRearrange() {
        Item pageOrDocument;
        // Mode 3 rearranges the presenter's current document; every other mode rearranges the page
        // on screen. A page resolves to its file, and the VO is flagged as a sign file only for a
        // Document2 before RearrangeFragment opens.
        if (AnnotationManager.getInstance().getMode() == 3) {
            pageOrDocument = presenter.getCurrentDocument();
        } else {
            pageOrDocument = getCurrentPage();
        }

        if (pageOrDocument != null) {
            Bundle args = new Bundle();
            BinderFile fileVO = null;
            if (pageOrDocument instanceof BinderFile) {
                fileVO = (BinderFile) pageOrDocument;
            } else if (pageOrDocument instanceof Page) {
                Page page = (Page) pageOrDocument;
                fileVO = page.getFile();
            }

            if (fileVO != null) {
                BinderFileVO fileVO2 = new BinderFileVO();
                boolean signFile = pageOrDocument instanceof Document2;
                fileVO2.setSignFile(signFile);
                fileVO2.copyFrom(fileVO);
                args.putParcelable("vo", ParcelUtils.wrap(fileVO2));
                ActivityNavigator.startStackActivity(getContext(), MXStackActivity.class, RearrangeFragment.class, args);
            }
        } else {
            Log.w("PageView", "performRearrange: invalid file!");
        }
    }

    /**
     * Starts the signer's part. The creator's name is recorded and the first pending signee saved
     * in AnnotationManager. After 100 ms paging stops, the indicator and title update and the clip
     * flipper hides; 50 ms after that, the progress strip and the sign view refresh. A missing
     * signee is only logged.
     */
    private void showSign(Document2 document) {
        signFileUrl = UserNameUtil.getPreferredName(document.getCreator());
        SigningRequest signee = document.getFirstPendingSignee();
        if (signee != null) {
            signee.setAnonymous(signee.isAnonymous());
            AnnotationManager.getInstance().saveSigningRequest(signee);

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task checks the activity again, because the fragment may have
                    // left it in the meantime.
                    if (getActivity() == null) {
                        Log.w("PageView", "showSign: activity destroyed!");
                        return;
                    }

                    PageFragment fragment = getPrimaryFragment();
                    if (fragment != null) {
                        fragment.setPagingEnabled(false);
                    } else {
                        Log.i("PageView", "showSign: cannot get primary fragment!");
                    }
                    updatePageIndicator();

                    showTitle(AppContext.getString(Strings.create_sign_title));
                    actionPanel.hideClipFlipper();

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressBar();
                            refreshSignView();
                        }
                    }, 50);
                }
            }, 100);
        } else {
            Log.e("PageView", "showSign: no signee!");
        }
    }

    /**
     * Like onCancelSign and onConfirmDelete, this posts bus event 222 before closing the screen.
     */
    private void onConfirmExit(DialogInterface dialog, int which) {
        EventDispatcher.getDefault().post(new BusEvent(222));
        finishView();
    }

    /**
     * Non-cancelable notice used by canNavigate for a mandatory-read conversation; its button
     * posts event 222 and closes the screen.
     */
    private void showDeleteDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(Strings.Delete_Confirm)
                .setCancelable(false)
                .setMessage(Strings.delete_confirm_msg)
                .setNegativeButton(Strings.OK, (dialog, which) -> onConfirmDelete(dialog, which))
                .show();
    }

    /**
     * Clearing the field lets canNavigate build a new dialog the next time.
     */
    private void onDismissChoice(DialogInterface dialog, int which) {
        alertDialog = null;
        finishView();
    }

    /**
     * Requests the camera permission, then starts the full screen or floating camera.
     */
    private void startFullscreenCamera() {
        // The caller sets cameraId and fullScreenCamera first (onStartCamera,
        // onStartFullScreenCamera). The request code is 20210; without an activity nothing is
        // requested.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        permissionRequester.requestCamera(activity, 20210, new PermissionRequest.Callback() {
            @Override
            public void onGranted(int requestCode) {
                Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");

                if (fullScreenCamera) {
                    startFullScreenCamera(cameraId);
                } else {
                    startFloatingCamera(cameraId);
                }
            }
        });
    }

    private void onCancelSign(DialogInterface dialog, int which) {
        EventDispatcher.getDefault().post(new BusEvent(222));
        finishView();
    }

    private void onConfirmDelete(DialogInterface dialog, int which) {
        EventDispatcher.getDefault().post(new BusEvent(222));
        finishView();
    }

    /**
     * Start floating window and camera preview
     */
    private void startFloatingCamera(int cameraId) {
        // On API 23 and above without overlay permission, the system settings screen opens with
        // request code 109, and onActivityResult retries this method once the permission is
        // granted. Otherwise the floating window service is bound with the camera id and the
        // status bar height. Its connection is created once and reused until stopFloatingCamera
        // clears it.
        Log.i("PageView", "startFloatingCamera: cameraId={}", cameraId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(intent, 109);
        } else {
            Context context = getContext();
            if (context != null) {
                Intent intent = new Intent(getContext(), FloatingWindowService.class);
                if (floatingServiceConnection == null) {
                    floatingServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            Log.i("PageView", "onServiceConnected");

                            // A connection that arrives after the fragment has left its activity
                            // is ignored, so no callback or preview is attached.
                            if (getActivity() == null) {
                                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                                return;
                            }
                            FloatingWindowService.LocalBinder binder = (FloatingWindowService.LocalBinder) service;
                            floatingWindowService = binder.getService();
                            // Wiring order: this fragment becomes the window's callback, the
                            // window's camera view becomes the preview, and only then does the
                            // panel start the preview.
                            floatingWindowService.setCallback(PageViewFragment2.this);
                            setCameraView(floatingWindowService.getCameraView());
                            actionPanel.startCameraPreview(); // start the camera preview.
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            Log.i("PageView", "onServiceDisconnected");
                            // A disconnect undoes the wiring: the callback and the reference are
                            // cleared, and the preview is detached and stopped.
                            floatingWindowService.setCallback(null);
                            floatingWindowService = null;
                            setCameraView(null);
                            actionPanel.stopCameraPreview();
                        }
                    };
                }
                intent.putExtra("cameraId", cameraId);
                intent.putExtra("statusBarHeight",
                        ActivityNavigator.getStatusBarHeight(getActivity()));
                context.bindService(intent, floatingServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Start full screen camera, and hide the clip panel if it is showing
     */
    private void startFullScreenCamera(int cameraId) {
        // Failures while opening the camera are caught. In clip mode the host activity closes;
        // otherwise the error is dropped and the camera view stays as it was.
        Log.i("PageView", "startFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.startFullscreenCamera(cameraId);
                setCameraView(actionPanel.getCameraView());

                // The clip panel is hidden once the camera covers the screen.
                if (actionPanel.isClipPanelShowing()) {
                    actionPanel.hideClipPanel();
                }
            } catch (Exception e) {
                if (isClipMode()) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Opens the first signer only when autoOpen is true and a signer exists.
     */
    private void selectFirstPage(boolean autoOpen) {
        if (signatureHelper != null) {
            SigningRequest item = signatureHelper.getItem(0);
            if (item != null && autoOpen) {
                onSelected(item, 0, false);
            }
        }
    }

    /**
     * With clip support and the SCREEN_CAPTURE flag, the system screen-capture consent opens
     * (request 129) and recording starts from onActivityResult; otherwise recording setup starts
     * at once.
     */
    private void requestCapturePermission() {
        if (clipEnabled) {
            if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.SCREEN_CAPTURE)) {
                MediaProjectionManager manager = (MediaProjectionManager) getContext()
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(manager.createScreenCaptureIntent(), 129);
            } else {
                doRecord(true);
            }
        } else {
            doRecord(true);
        }
    }

    /**
     * To-do dialog under "add_to_do_dlg": a page carries a BinderPageVO and a file a BinderFileVO.
     * createDialogView builds the input with mentions, and onDialogAction sends the text.
     */
    private void showAddToDoDialog(Item item) {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        builder.setTitle(AppContext.getString(Strings.add_to_do_requirement));
        builder.setOnCancelListener(this);
        builder.setNeutralButton(AppContext.getString(Strings.Preview), this);
        builder.setNegativeButton(AppContext.getString(Strings.Cancel), this);
        builder.setCancelable(false);
        Bundle args = new Bundle();
        if (item instanceof Page) {
            EntityVO page = new BinderPageVO();
            page.setItemId(item.getId());
            page.setObjectId(item.getObjectId());
            args.putParcelable("entity", ParcelUtils.wrap(page));
        } else if (item instanceof BinderFile) {
            EntityVO file = new BinderFileVO();
            file.setItemId(item.getId());
            file.setObjectId(item.getObjectId());
            args.putParcelable("entity", ParcelUtils.wrap(file));
        }
        builder.setArguments(args);
        super.showDialogFragment(builder.build(), "add_to_do_dlg");
    }

    /**
     * With pending changes in the presenter, the create-sign screen opens for the binder and the
     * current document, which must exist at that point. Without pending changes only an
     * informational dialog shows.
     */
    private void openCreateSign() {
        if (presenter != null) {
            if (presenter.hasPendingChanges()) {
                Intent intent = CreateSignActivity.newIntent(0, requireContext(),
                        binder.getBoardId(), presenter.getCurrentDocument().getId(), getArguments());
                startActivity(intent);
            } else {
                new AlertDialogBuilder(requireActivity())
                        .setTitle(Strings.Confirmation)
                        .setMessage(Strings.create_sign_dlg_description)
                        .setCancelable(false)
                        .setPositiveButton(Strings.OK, null).show();
            }
        }
    }

    /**
     * Editing pages needs the annotation config's edit permission when there is a config, no
     * channel type, an active sign session and the account config's allowance.
     */
    private boolean canEditPages() {
        if (annotationConfig != null) {
            if (!annotationConfig.isEditFileAllowed()) {
                return false;
            }
        }
        if (BinderUtil.hasChannelType(binder)) {
            return false;
        }
        // Must edit in the sign mode.
        if (!isSignSessionActive()) {
            return false;
        }
        return AccountManager.getInstance().getConfig().isAllowed();
    }

    /**
     * Menu id 15 opens the folder picker in move mode (action id 126) for the file, scoped to the
     * user board. consumeBackPress is raised first, so the back press that returns here is
     * swallowed once. A null file does nothing.
     */
    private void showMoveFileDialog(BinderFile file) {
        if (file == null) {
            return;
        }

        consumeBackPress = true;

        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getObjectId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_move_files");
        UserBinderVO boardVO = new UserBinderVO();
        boardVO.copyFrom(binder.getUserBoard());
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(boardVO));
        EntityVO fileVO = new BinderFileVO();
        fileVO.setItemId(file.getId());
        fileVO.setObjectId(file.getObjectId());
        args.putParcelable("entity", ParcelUtils.wrap(fileVO));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        ActivityNavigator.showFragment(
                getActivity(),
                BinderNavigator.getNavigationOptions(8),
                SelectFolderFragment.class.getName(),
                args,
                "SelectFolderFragment");
    }

    private void stopFloatingCamera() {
        // Nothing is stopped when neither the service nor a connection exists.
        if (floatingWindowService == null && floatingServiceConnection == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context != null) {
            // The service is released before unbinding, and the connection is cleared so the next
            // startFloatingCamera builds a new one; stopService is then called as well.
            if (floatingServiceConnection != null) {
                if (floatingWindowService != null) {
                    floatingWindowService.release();
                }
                context.unbindService(floatingServiceConnection);
                floatingServiceConnection = null;
            }
            Intent intent = new Intent(context, FloatingWindowService.class);
            context.stopService(intent);
        }
    }

    /**
     * Rearranging needs a sign session. With a presenter, the presenter must not be signing;
     * without one, the result is the opposite of FeatureSupport.isSupported.
     */
    private boolean canShowRearrange() {
        if (!isSignSessionActive()) {
            return false;
        }
        if (presenter != null) {
            return !presenter.isSigning();
        }
        return !FeatureSupport.isSupported();
    }

    // ---- members from PageViewFragment2.3.java ----



    private AnnotationConfig binderSession;

    private View bottomPanel;
    private TextView mandatoryReadHint;
    private Button actionButton;
    private boolean mandatoryReadVisible = false;
    private MandatoryReadAttachmentVO annotationHelper2;


    /**
     * Feed sequence from "file_page_feed_sequence" or setPageId, where -1 means none. Any other
     * value marks the screen as opened from chat (isChat in onOptionsItemSelected), and menu id 17
     * opens the binder at this sequence.
     */
    private long actionObjectId = -1L;

    /**
     * Runs the entry picked in the more menu built by onOptionsItemSelected. Menu labels and
     * actions are set in separate places, so go by this switch: id 4 runs showDeleteDialog, id 5
     * showRenameDialog, id 13 shareCurrentFile, and id 18 asks the presenter to notify about the
     * file.
     */
    private void handleItemAction(int id) {
        switch (id) {
            case -10:
                openCurrentFileInfo();
                break;
            case 13:
                shareCurrentFile();
                break;
            case 0:
                // Id 0 hands the page to the presenter, then starts the annotation activity on it.
                applyItemToController(getCurrentPage());
                // adding an annotation opens the item with the annotation tools out (autoEnableAnno)
                startActivity(PagerActivity.getAnnotationIntent(requireContext(), binder, getCurrentPage(), false));
                break;
            case 1: {
                Item item = getCurrentPage();
                BinderFile parent = null;
                if (item instanceof Page)
                    parent = ((Page) item).getFile();
                else if (item instanceof BinderFile)
                    parent = (BinderFile) item;
                copyFileToFolder(parent);
                break;
            }
            case 2: {
                Item item = getCurrentPage();
                if (item instanceof Page) {
                    refreshNote((Page) item);
                }
                break;
            }
            case 3:
                showAddToDoDialog(getCurrentPage());
                break;
            case 4:
                showDeleteDialog(getCurrentPage());
                break;
            case 5:
                showRenameDialog(getCurrentPage());
                break;
            case 8:
                showRearrangePagesDialog();
                break;
            case 9:
                startSignatureCapture(getCurrentPage());
                break;
            case 10:
                // The cast expects a Page; onOptionsItemSelected adds id 10 only for pages.
                PageUtils.copyPageLocation((Page) getCurrentPage());
                break;
            case 11:
                performSign(false);
                break;
            case 15: {
                Item item = getCurrentPage();
                BinderFile parent = null;
                if (item instanceof Page)
                    parent = ((Page) item).getFile();
                else if (item instanceof BinderFile)
                    parent = (BinderFile) item;
                showMoveFileDialog(parent);
                break;
            }
            case 16:
                openNoteAutoSaveSettings();
                break;
            case 17:
                AppServices.openBinder(binder.getId(), this.actionObjectId, null);
                break;
            case 18: {
                Item item = getCurrentPage();
                BinderFile parent;
                if (item instanceof Page) {
                    parent = ((Page) item).getFile();
                } else {
                    // Any current item that is not a Page is cast to BinderFile, since the menu is
                    // built only for those two kinds of item.
                    parent = (BinderFile) item;
                }
                // The empty flag tells the presenter whether the file has a transaction id.
                boolean empty = TextUtils.isEmpty(parent.getTransactionId());
                String fileId = parent.getId();
                pageController.notifyUser("file", fileId, empty);
                break;
            }
            case 19:
            case 20: {
                Item item = getCurrentPage();
                BinderFile parent = null;
                if (item instanceof BinderFile) {
                    parent = (BinderFile) item;
                } else if (item instanceof Page) {
                    parent = ((Page) item).getFile();
                }
                if (parent == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                // Id 19 creates the new action with type 10, and id 20 with type 20.
                startActivity(id == 19
                        ? NewActionActivity.createFileIntent(requireContext(), binder.getId(), 10, parent)
                        : NewActionActivity.createFileIntent(requireContext(), binder.getId(), 20, parent));
                break;
            }
            case 21: {
                Item item = getCurrentPage();
                if (item instanceof Page) {
                    String url = ((Page) item).getUrl();
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The URL opens only when an installed activity resolves the VIEW intent,
                        // so a missing viewer does not throw.
                        if (getHostContext() != null && intent.resolveActivity(getHostContext().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
            }
            case 22:
                performEditableBy();
                break;
            default:
                break;
        }
    }

    /**
     * Errors from the panel are printed and ignored. The camera view is detached either way, so
     * the monitor stops previewing.
     */
    private void stopFullScreenCamera(boolean refreashView) {
        Log.i("PageView", "stopFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.stopFullscreenCamera(refreashView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        setCameraView(null);
    }

    /**
     * Runs the entries of showPopupMenu, always against the presenter's current document.
     */
    private void handleSignMenuItem(int itemId) {
        switch (itemId) {
            case -10:
                openCurrentFileInfo();
                break;
            case 0:
                applyItemToController(pageController.getCurrentDocument());
                break;
            case 4:
                showDeleteDialog(pageController.getCurrentDocument());
                break;
            case 5:
                showRenameDialog(pageController.getCurrentDocument());
                break;
            case 11:
                // A document with a primary preview first asks, through showPermissionDialog,
                // which download path to take.
                if (ItemUtils.hasPrimaryPreview(pageController.getCurrentDocument()))
                    showPermissionDialog();
                else {
                    performSign(false);
                }
                break;
            // Id 12 opens SignStatusFragment with the launch arguments plus the document (flagged
            // as a sign file) and the user board.
            case 12: {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.copyFrom(pageController.getCurrentDocument());
                fileVO.setSignFile(true);
                Bundle args = new Bundle(getArguments());
                args.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO));
                UserBinderVO boardVO = new UserBinderVO();
                boardVO.copyFrom(binder.getUserBoard());
                args.putParcelable("UserBinderVO", ParcelUtils.wrap(boardVO));
                ActivityNavigator.startFragment(getContext(), BinderNavigator.getStackId(8), SignStatusFragment.class, args);
                break;
            }
            case 17:
                AppServices.openBinder(binder.getId(), this.actionObjectId, null);
                break;
            case 18: {
                Document2 doc = pageController.getCurrentDocument();
                boolean empty = TextUtils.isEmpty(doc.getTransactionId());
                String fileId = doc.getId();
                pageController.notifyUser("signature", fileId, empty);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Signing a page of type 20 needs no channel type, an active sign session and the session's
     * sign permission.
     */
    private boolean canSignDocument() {
        if (BinderUtil.hasChannelType(binder)) {
            return false;
        }
        if (!isSignSessionActive()) {
            return false;
        }
        return SessionManager.getInstance().getSession().isSignEnabled();
    }

    /**
     * Posted; then, by annotation mode: 1 shows the unsupported-image alert, 2 shows the page
     * title toast with false, 4 with true, and other modes do nothing.
     */
    private void updateAccordingToSignStatus() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AnnotationManager.getInstance().getMode() == 1) {
                    getPrimaryFragment2().showUnsupportedImageAlert();
                } else if (AnnotationManager.getInstance().getMode() == 2) {
                    getPrimaryFragment2().showPageTitleToast(false);
                } else if (AnnotationManager.getInstance().getMode() == 4) {
                    getPrimaryFragment2().showPageTitleToast(true);
                }
            }
        });

    }

    /**
     * The clip container shows only for an active binder whose office is open and that has no
     * pending office sign. User-type binders then qualify; other binders follow the session's sign
     * feature.
     */
    private boolean canShowActionPanel() {
        if (binder.isInactive())
            return false;
        if (isOfficeClosed(binder)) {
            return false;
        }
        if (isOfficeSignPending()) {
            return false;
        }
        if (binder.isUserType()) {
            return true;
        }
        return SessionManager.getInstance().getSession().isSignFeatureEnabled();
    }

    /**
     * Menu shown while a sign file is on screen. Info (-10) and create document (12) are always
     * present; edit (0) is added for an image preview the user may edit, and sign (11) for any
     * preview the user may manage. Entries run in handleSignMenuItem.
     */
    private void showPopupMenu(View v, boolean checkCameraRelatedItems) {
        Document2 doc = pageController.getCurrentDocument();
        ItemPermissions flow = new ItemPermissions(binder, pageController.isOpened());
        BinderUtil.getEarliestFileTime(binderSession);

        PopupMenu pm = new PopupMenu(getHostContext(), v);
        Menu menu = pm.getMenu();

        menu.add(Menu.NONE, -10, Menu.NONE, StringRes.ACTION_PANEL_CLIP_ACTION_PANEL);
        menu.add(Menu.NONE, 12, Menu.NONE, StringRes.ACTION_PANEL_CREATE_DOCUMENT);

        if (ItemUtils.hasImagePreview(doc) && flow.canEdit()) {
            menu.add(Menu.NONE, 0, Menu.NONE, StringRes.ITEM_EDIT);
        }
        if (ItemUtils.hasAnyPreview(doc) && flow.canManage()) {
            menu.add(Menu.NONE, 11, Menu.NONE, StringRes.ITEM_SIGN);
        }
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleSignMenuItem(item.getItemId());
                return false;
            }
        });
        pm.show();
    }

    /**
     * The presenter's busy state counts as the sign session; after onDestroy clears the presenter,
     * this is false.
     */
    private boolean isSignSessionActive() {
        FileBrowserPresenter ctrl = pageController;
        if (ctrl != null) {
            return ctrl.isBusy();
        }
        return false;
    }

    /**
     * Offline it stops at once. While the page is signing, a progress indicator shows until the
     * session is ensured: success goes on to performSignAction, and failure hides the progress and
     * shows the error toast.
     */
    private void checkThenSign(View anchor) {
        if (!AndroidUtils.checkNetworkAndConnection(getContext()))
            return;
        if (getPrimaryFragment2().isSigning()) {
            showProgress();
            getPrimaryFragment2().ensureSignSession(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    performSignAction(anchor);
                }

                @Override
                public void onError(int code, String message) {
                    hideProgress();
                    close();
                }
            });
        } else {
            performSignAction(anchor);
        }
    }

    /**
     * Enabled restores the options icon tinted with the icon colour. Disabled tints it with the
     * disabled colour at alpha 26 of 255 (about 10 percent), disables home and shows a progress
     * layout in the menu item.
     */
    private void setSignMenuEnabled(boolean enabled) {
        if (enabled) {
            if (optionsMenuItem != null) {
                optionsMenuItem.setEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                Drawable drawable = AppContext.getDrawable(ResourceIds.ICON_OPTIONS);
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ColorUtils2.getColor(requireContext(), ColorRes.ICON_COLOR, 0)));
                actionBar.setHomeAsUpIndicator(drawable);
                optionsMenuItem.setActionView(null);
            }
        } else {
            if (optionsMenuItem != null) {
                optionsMenuItem.setEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                Drawable drawable = AppContext.getDrawable(ResourceIds.ICON_OPTIONS);
                drawable.setAlpha(26);
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ColorUtils2.getColor(requireContext(), ColorRes.ICON_DISABLED_COLOR, 0)));
                actionBar.setHomeAsUpIndicator(drawable);
                optionsMenuItem.setActionView(LayoutRes.progress_layout);
            }
        }
    }

    /**
     * Three outcomes, decided by the presenter. Pending changes that are already saved go on to
     * onSignConfirmAction as a self sign. Pending changes that are not saved show the sign-failed
     * dialog, and no pending changes show the cannot-sign dialog; both dialogs hide the progress
     * that checkThenSign showed.
     */
    private void performSignAction(View anchor) {
        if (pageController != null) {
            if (pageController.hasPendingChanges()) {
                if (pageController.isPageSaved(null)) {
                    onSignConfirmAction(anchor, false, true, null);
                } else {
                    hideProgress();
                    new AlertDialogBuilder(requireActivity()).setTitle(StringRes.ANNO_SIGN_FAILED).setMessage(StringRes.SIGN_FAILED_MESSAGE)
                            .setCancelable(false).setPositiveButton(StringRes.OK, null)
                            .show();
                }
            } else {
                hideProgress();
                new AlertDialogBuilder(requireActivity()).setTitle(StringRes.ANNO_CANNOT_SIGN).setMessage(StringRes.CANNOT_SIGN_MESSAGE).setCancelable(false)
                        .setPositiveButton(StringRes.OK, null).show();
            }
        }
    }

    /**
     * Sets the clip container and menus for a sign document's status. Personal binders only
     * refresh the options menu. Anonymous boards set the current user, then show the options when
     * it is this user's turn, or hide the container for statuses 30, 40, 0 and 20. Other binders
     * show the container, per canShowActionPanel, when the first pending signee is this user, is
     * not submitted and the status is 20. Statuses 30, 40 and 0 hide it, as does status 20 with
     * another or already submitted signer.
     */
    private void updateBottomPanelForStatus(Document2 doc) {
        if (binder.isPersonal()) {
            updateOptionsMenu(true);
            return;
        }
        if (binder.isAnonymousBoard()) {
            AnnotationManager.getInstance().setCurrentUser(AppContext.getInstance().getCurrentUser());
            if (canSignPageActive()) {
                updateOptionsMenu(true);
            } else if (doc == null) {
                return;
            } else if (doc.getStatus() == 30
                    || doc.getStatus() == 40
                    || doc.getStatus() == 0
                    || doc.getStatus() == 20) {
                actionPanel.setClipContainerVisible(false);
                updateMenuVisibility();
            }
        } else if (doc == null) {
            return;
        } else if (doc.getFirstPendingSignee() != null && !doc.getFirstPendingSignee().isSubmitted()
                && doc.getFirstPendingSignee().getActor().isSelf()
                && doc.getStatus() == 20) {
            actionPanel.setClipContainerVisible(canShowActionPanel());
            updateMenuVisibility();
        } else {
            Log.i("PageView", "status===" + doc.getStatus());
            if (doc.getStatus() != 30
                    && doc.getStatus() != 40
                    && doc.getStatus() != 0) {
                if (doc.getStatus() == 20 && doc.getFirstPendingSignee() != null
                        && (!doc.getFirstPendingSignee().getActor().isSelf()
                        || doc.getFirstPendingSignee().isSubmitted())) {
                    actionPanel.setClipContainerVisible(false);
                    updateMenuVisibility();
                }
            } else {
                actionPanel.setClipContainerVisible(false);
                updateMenuVisibility();
            }
        }
    }


    /**
     * Adds the signed binder to the chat controller registered for the user board, but only for
     * the user's own signature and only when that controller and its binder ref exist.
     */
    private void postSignedEventToChat(UserBinder userBinder, boolean signedByMe) {
        MeetActionHandler chatController = (MeetActionHandler) ControllerRegistry.getInstance().getController(binder.getUserBoard().getBoardId(), "ChatController");
        if (chatController != null && chatController.getChatBinderRef() != null && signedByMe) {
            chatController.getChatBinderRef().addBinderRef(new ChatBinderRef(userBinder));
        }
    }

    /**
     * With a name listener from the client delegate and skip false, the submit is handed to that
     * listener and nothing else happens here. Otherwise, sign true renames the ensured sign item's
     * document (for a page) or file with the name. Sign false submits the signature: at once with
     * skip, or after a confirm dialog without it.
     */
    public void onSignConfirmAction(View anchor, final boolean skip, boolean sign, String name) {
        WillSubmitESignListener<String> listener = ((ClientDelegate) AppServices.getClient()).getNameListener();
        if (listener != null && !skip) {
            Log.d("PageView", "onSignConfirmAction: WillSubmitESignListener triggered");
            listener.submit(anchor, "", new PageTouchArgs(this, anchor, sign));
            return;
        }
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", skip, sign);
        if (sign) {
            if (pageController != null) {
                Item item = getPrimaryFragment2().ensureSignSessionItem();
                if (item instanceof Page) {
                    pageController.renameFile2(((Page) item).getDocument(), name);
                } else if (item instanceof BinderFile) {
                    pageController.renameFile2(((BinderFile) item), name);
                }
            }
        } else {
            Runnable action = () -> submitSignature(name);
            if (skip) {
                action.run();
            } else {
                new AlertDialogBuilder(requireActivity()).setMessage(StringRes.SIGN_CONFIRM_MESSAGE)
                        .setCancelable(false).setNegativeButton(StringRes.CANCEL, null)
                        .setPositiveButton(StringRes.CONFIRM, (dialog, which) -> runOnConfirm(action, dialog, which)).show();
            }
        }
    }

    private void updatePageIndicator() {
        // Shows the page's place within its file when it can: for a Page whose file has pages, the
        // index comes from the file's page list; otherwise the pager position and count are used.
        // Example: pager position 5 showing the third page of a four-page file gives index 2 and
        // count 4, shown as 3 and 4.
        int pageIndex = pager.getCurrentItem();
        int pageCount = pagerAdapter.getCount();
        Item item = pagerAdapter.getItem(pageIndex);
        if (item instanceof Page) {
            BinderFile file = ((Page) item).getFile();
            if (file != null && file.getPageCount() > 0) {
                pageIndex = file.getPages().indexOf(item);
                pageCount = file.getPageCount();
            }
            actionPanel.setPaginationVisible(true);
        } else {
            actionPanel.setPaginationVisible(false);
        }

        // The panel height passed with the title is fixed in modes 2 and 1. In other modes it is
        // the bottom panel's measured height when that panel is shown, else 0.
        int panelHeight;
        if (AnnotationManager.getInstance().getMode() == 2) {
            panelHeight = AppContext.getDimenPixelSize(DimenRes.SIGN_PANEL_HEIGHT);
        } else if (AnnotationManager.getInstance().getMode() == 1) {
            panelHeight = AppContext.getDimenPixelSize(DimenRes.PHONE_PANEL_HEIGHT);
        } else {
            panelHeight = bottomPanel != null && bottomPanel.isShown() ? bottomPanel.getMeasuredHeight() : 0;
        }

        // The flag passed is true whenever there is more than one page.
        actionPanel.setPageTitle(getString(StringRes.WORKFLOW_PANEL_PAGE_INDEX, pageIndex + 1, pageCount), pageCount != 1, panelHeight);
        if (pageController.getCurrentDocument() != null) {
            actionPanel.updatePageNavigation(pageIndex, pageCount);
        }
    }

    /**
     * Menu id 1. With a read-only presenter the user picks a destination binder; otherwise the
     * folder picker opens in the user board. Both use copy action id 124.
     */
    private void copyFileToFolder(BinderFile file) {
        if (file == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_copy");
        args.putInt("action_id", 124);
        args.putInt("action_module", 0);

        EntityVO fileVO = new BinderFileVO();
        fileVO.setItemId(file.getId());
        fileVO.setObjectId(file.getObjectId());
        args.putParcelable("entity", ParcelUtils.wrap(fileVO));
        if (pageController != null && pageController.isReadOnly()) {
            ActivityNavigator.startFragmentWithTag(getHostContext(), BinderNavigator.getStackId(8),
                    SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            // pass the user board
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder.getUserBoard());
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            ActivityNavigator.startFragmentWithTag(getHostContext(), BinderNavigator.getStackId(8),
                    SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
    }

    /**
     * Refreshes the signer's progress strip. It needs a current document with this user's signee
     * on it; otherwise nothing changes. When it runs, the info menu item hides and the strip
     * shows.
     */
    private void updateProgressBar() {
        if (pageController == null || pageController.getCurrentDocument() == null) {
            return;
        }
        Document2 signDocument = pageController.getCurrentDocument();

        SigningRequest mySignee = signDocument.getMySignee();
        if (mySignee != null) {
            if (infoMenuItem != null) {
                infoMenuItem.setVisible(false);
            }
            if (progressContainer != null && progressContainer.getVisibility() == View.GONE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            int currentSignedCount = mySignee.getSignedCount();
            // A negative signed count counts as zero. Pending is the signee's element count minus
            // that, so 5 elements with 2 signed leave 3.
            if (currentSignedCount < 0) {
                currentSignedCount = 0;
            }
            int totalSignableCount = mySignee.getElementsCount();
            int pending = totalSignableCount - currentSignedCount;
            if (progressText != null) {
                progressText.setText(getResources().getQuantityString(PluralRes.PENDING_SIGNATURES, pending, pending));
            }

            // The presenter's page count is compared with pending. With pending 3 the bar's max is
            // 300: a page count of 3 animates the bar to 300 and the button shows the CONFIRM
            // string, while a page count of 2 animates it to 200 and the button shows the
            // CHAT_SEND string.
            int currentPosition = pageController.getPageCount();
            int totalPage = pending;

            if (progressCountView != null) {
                progressCountView.setText(AppContext.getString(StringRes.PAGE_PAGE_COUNT2, currentPosition, totalPage));
            }
            if (progressIndicator != null) {
                progressIndicator.setMax(totalPage * 100);
                // A page count of zero fills the bar when nothing is pending; otherwise the
                // progress is set to pending itself, a sliver of the max.
                if (currentPosition == 0) {
                    if (totalPage == 0) {
                        progressIndicator.setMax(100);
                        progressIndicator.setProgress(100);
                    } else {
                        progressIndicator.setProgress(totalPage);
                    }
                } else {
                    animateProgress(progressIndicator, currentPosition);
                }
            }
            if (confirmButton != null) {
                if (currentPosition == totalPage) {
                    confirmButton.setText(AppContext.getStringValue(StringRes.CONFIRM));
                } else {
                    confirmButton.setText(AppContext.getStringValue(StringRes.CHAT_SEND));
                }
            }
        }
    }

    /**
     * Reserves the output file for a recording under the storage's record directory as
     * record/note<current millis>.mp4, creating missing folders and an empty file. A creation
     * failure is printed and the path is returned anyway.
     */
    private String createVideoNoteFile() {
        String fileName = "record/note" + System.currentTimeMillis() + ".mp4";
        File tempFile = new File(AppContext.getStorage().getRecordDir(), fileName);
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempFile.getAbsolutePath();
    }

    /**
     * Menu id -10 and the toolbar title open FileInfoFragment. Mode 3 uses the presenter's current
     * document; other modes use the page on screen, resolved to its file. The VO is flagged as a
     * sign file only for a Document2.
     */
    private void openCurrentFileInfo() {
        Item item;
        if (AnnotationManager.getInstance().getMode() == 3) {
            item = pageController.getCurrentDocument();
        } else {
            item = getCurrentPage();
        }
        if (item != null) {
            Bundle args = new Bundle();
            BinderFile fileToShow = null;
            if (item instanceof BinderFile) {
                fileToShow = (BinderFile) item;
            } else if (item instanceof Page) {
                fileToShow = ((Page) item).getFile();
            }
            if (fileToShow != null) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setSignFile(item instanceof Document2);
                fileVO.copyFrom(fileToShow);
                args.putParcelable("vo", ParcelUtils.wrap(fileVO));
                ActivityNavigator.startFragment(getContext(), MXStackActivity.class, FileInfoFragment.class, args);
            }
        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * Updates the mandatory-read bar; it does nothing until its three views are bound.
     * pendingCount comes from onPageSelected2 as the number of pages after the one on screen.
     */
    private void updateMandatoryReadBar(int pendingCount) {
        if (bottomPanel == null || actionButton == null || mandatoryReadHint == null) return;
        bottomPanel.setVisibility(mandatoryReadVisible ? View.VISIBLE : View.GONE);
        if (mandatoryReadVisible) {
            // The mandatory-read settings are read from the arguments once and reused after that.
            if (annotationHelper2 == null) {
                annotationHelper2 = (MandatoryReadAttachmentVO) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
            }
            actionButton.setText(annotationHelper2.actionText);
            if (annotationHelper2.showDescription) {
                mandatoryReadHint.setVisibility(View.VISIBLE);
            } else {
                mandatoryReadHint.setVisibility(View.GONE);
            }
            // The button is enabled when reading every page is not required or nothing is left.
            // Example: with ten pages and the page at index 7 on screen, 2 are left, so the button
            // stays disabled and the plural message shows.
            if (!annotationHelper2.requiresAllRead || pendingCount == 0) {
                actionButton.setEnabled(true);
                mandatoryReadHint.setText(annotationHelper2.description);
            } else {
                actionButton.setEnabled(false);

                String message = getString(StringRes.MANDATORY_READ_MESSAGE_PAGE_NOT_READ) + "\n"
                        + getResources().getQuantityString(PluralRes.MANDATORY_READ_PEOPLE, pendingCount, pendingCount);
                mandatoryReadHint.setText(message);
            }
        }
    }

    // ---- members from PageViewFragment2.4.java ----

  private static final int WARNING_LEVEL_1_200M = 1;
  /**
   * Comment input bound in initCommentInput. Its tag holds the Bundle with the tap position that
   * showCommentInput sets and saveTouchPosition updates.
   */
  private EmojiconAutoMentionedTextView mentionTextView;
  private View commentContainer;
  /**
   * Signers' list adapter created in onViewCreated; signatureHelper points to the same object.
   */
  protected ThumbnailAdapter eventHandler;
  /**
   * Mention adapter built in onCreate and given to the comment input; its mentioned members feed
   * saveAnnotation.
   */
  private MentionAdapter annotationHelper;
  /**
   * Page recorded in onPageShown; onRecordStopped attaches it to the video screen.
   */
  private Item currentPage;
  private StorageMonitor cameraPresenter;
  private View pageContainer;
  /**
   * Becomes WARNING_LEVEL_1_200M when onStorageLevelChanged stops a recording, which makes
   * onRecordStopped add the storage limit message.
   */
  private int storageWarningLevel = 0;
  private boolean pendingRefresh = false;
  private int selectedPosition = -1;

  /**
   * The clip panel's add action. It runs the same teardown as doRecord's stop path, except that
   * the recording controls are not reset and the monitor stopped is cameraPresenter.
   */
  @Override
  public void onAddClicked() {
    if (actionPanel != null) {
      actionPanel.exitAnnotationMode();
    }

    if (pageController != null) {
      pageController.setLoading(false);
    }

    if (clipEnabled) {
      stopFloatingCamera();
      stopFullScreenCamera(false);
    }

    if (cameraPresenter != null) {
      cameraPresenter.stopMonitoring();
    }
  }

  /**
   * Chooses the binder to use. A "workflow_binder_id" argument replaces the fragment's binder. In
   * e-sign edit mode on a binder that is not user type, the original binder id is given to the
   * signers' adapter as its name format and is returned instead when it is a user-type binder. The
   * adapter must exist, so this runs after onViewCreated.
   */
  protected Room resolveBinder() {
    Room binder = this.binder;
    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey("workflow_binder_id")) {
      binder = new Room(arguments.getString("workflow_binder_id", ""));
    }
    if (!binder.isUserType() && arguments != null && getArguments().getBoolean("e_sign_is_edit", false)) {
      String orgBinderId = getArguments().getString("edit_org_binder_id");
      eventHandler.setNameFormat(orgBinderId);
      // if it's edit mode, try get org binder as the binder
      if (!TextUtils.isEmpty(orgBinderId)) {
        Room userBinder = new Room(orgBinderId);
        if (userBinder.isUserType()) {
          return userBinder;
        }
      }
    }
    return binder;
  }

  /**
   * The busy flag is not read; the progress strip is refreshed from the presenter's state.
   */
  @Override
  public void setProgressVisible(boolean busy) {
    Log.i(TAG, "updateUIForSign() called with: isMySignDone = {}", busy);
    updateProgressBar();
  }

  @Override
  public void showTextStyleSelectView2(TextTagData node, float x, float y) {
    super.showTextStyleSelectView2(node, x, y);
    actionPanel.updateTextStyleView();
  }

  /**
   * The position is a view id, which actionPanel.toolByViewId maps to the tool the page then
   * selects.
   */
  @Override
  public void onPageChanged(int position) {
    if (getPrimaryFragment() != null) {
      getPrimaryFragment().selectPage(actionPanel.toolByViewId.get(position));
    }
  }

  @Override
  public void showError(int errorCode, String message) {
    // A toast shows only when the presenter reports no permission for the error; without a
    // presenter nothing shows.
    if (pageController != null && !pageController.hasPermission(errorCode, message)) {
      ActivityNavigator.showToast(AppContext.getAppContext(), StringRes.action_failed_toast);
    }
  }

  @Override
  public void onPageTouched(MotionEvent event) {
    super.onPageTouched(event);

    AnnotationManager.getInstance().getMode();
  }

  /**
   * Runs only in selection mode (a Page whose type is not 1). Unsaved changes are saved first, and
   * the multi-page view opens after the save, whether it succeeded or failed.
   */
  @Override
  public void onBeforeFinish() {
    if (!isSelectionMode()) {
      Log.w(TAG, "onPageGroupOpen: pagination disabled");
      return;
    }

    if (getPrimaryFragment().isDirty()) {
      getPrimaryFragment().saveChanges(new ResultCallback<Void>() {

        @Override
        public void onSuccess(Void aVoid) {
          openPageInStack();
        }

        @Override
        public void onError(int errCode, String errMessage) {
          openPageInStack();
        }
      });
    } else {
      openPageInStack();
    }
  }

  @Override
  public void onStorageLevelChanged(int level) {
    if (actionPanel != null && actionPanel.isAnnotationMode()) {
      // This branch assumes storageMonitor is set whenever the panel is in annotation mode.
      long size = storageMonitor.getFreeSpace();
      if (size >= 450 * 1024 * 1024) {
        int sizeMB = (int) (size / (512 * 1024));
        int sizeMBLeft = sizeMB / 2 + sizeMB % 2;
        actionPanel.showHint(
            AppContext.getString(StringRes.storage_warning_format, String.format("%dMB", sizeMBLeft), String.format("%dMB", 500L)));

        Log.d(TAG, "current size = " + size);
      }

      if (size >= 495 * 1024 * 1024) {
        onFinish();
        updateButtons(getCurrentPage());
        storageWarningLevel = WARNING_LEVEL_1_200M;
        doRecord(false);
      }
    }
  }

  public void hideCommentInput() {
    // Closes the comment input only when it is visible: the panel returns to its state, the text
    // clears, the keyboard hides and an image page's zoom resets.
    if (commentContainer != null && commentContainer.getVisibility() == View.VISIBLE) {
      actionPanel.updatePanelState(true);
      mentionTextView.setText("");
      AndroidUtils.hideSoftKeyboard2(getActivity(), mentionTextView);
      commentContainer.setVisibility(View.GONE);

      if (getPrimaryFragment().getCurrentFragment() instanceof PageImageFragment) {
        PageImageFragment fragment = (PageImageFragment) getPrimaryFragment().getCurrentFragment();
        fragment.resetZoom();
      }
    }
  }

  @Override
  public void hideKeyboard() {
    // Reopens the binder on the current document at the feed sequence, then reattaches the pager
    // adapter in a posted task so the pager rebuilds its pages.
    BinderNavigator.openBinder(getContext(), binder, pageController.getCurrentDocument(), false, actionObjectId);

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        pager.setAdapter(pagerAdapter);
      }
    });
  }

  @Override
  public void onCommentPositionSelected(CommentPosition position) {
    if (pageController != null) {
      pageController.openPage(position, null, false);
    }
  }

  /**
   * Opens PdfViewFragment full screen in a stack activity with the path, password and file name.
   * FLAG_ACTIVITY_NEW_TASK lets the start work from this context.
   */
  public void openPdfViewer(BinderFile file, String filePath, String password) {
    Bundle args = new Bundle();
    args.putString("PDFPath", filePath);
    args.putString("PDFPwd", password);
    if (file != null) {
      args.putString("PDFName", file.getName());
    }

    Intent intent = new Intent(getContext(), MXStackActivity.class);
    intent.putExtra("force_fullscreen", true);
    intent.putExtra("primary_fragment_clazz", PdfViewFragment.class.getName());
    intent.putExtra("primary_fragment_args", args);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    getContext().startActivity(intent);
  }

  @Override
  public void onGridClicked(View view) {
    // The exit hook runs before the host activity closes.
    ActivityExitUtil.onExit();
    getActivity().finish();
  }

  @Override
  public void onGotoClicked(View view) {
    // Opens AnnotationFragment, passing the session's annotation flags when there is a chat
    // session.
    Bundle extras = new Bundle();
    if (binderSession != null) {
      extras.putInt("extra_annotation_config", binderSession.getFlags());
    }
    ActivityNavigator.startFragmentActivity(getActivity(), BinderNavigator.getStackType(8),
            AnnotationFragment.class.getName(), extras);
  }

  @Override
  public void onHideOverlay() {
    // Commits the page on screen and moves the pager back one page; on the first page it only
    // logs.
    if (pager.getCurrentItem() > 0) {
      getPrimaryFragment().commitCurrentPage();
      pager.setCurrentItem(pager.getCurrentItem() - 1);
    } else {
      Log.w(TAG, "onPrevPage: No prev page available");
    }
  }

  @Override
  public void onHeaderClicked(View v) {
    // Resets the shared AnnotationManager before closing, because the singleton outlives this
    // screen.
    clearAnnotationState();
    getActivity().finish();
  }

  @Override
  public void showEmptyView() {
    // Builds the not-available dialog once and shows it again later. User-type binders get their
    // own message, and the only button closes the activity.
    if (alertDialog == null) {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
      String message = getString(binder.isUserType() ? StringRes.dialog_message_user : StringRes.dialog_message);
      builder.setTitle(getString(StringRes.dialog_title_format, getString(StringRes.dialog_title_argument))).setCancelable(false)
              .setMessage(message).setNegativeButton(StringRes.dialog_button, (dialog, which) -> finishActivity(dialog, which));
      alertDialog = builder.create();
    }
    if (!alertDialog.isShowing()) {
      alertDialog.show();
    }
  }

  @Override
  public boolean isTouchEnabled() {
    // Touch is enabled only for a Page of type 60.
    Item vo = getCurrentPage();
    if (vo instanceof Page) {
      if (((Page) vo).getPageType() == 60) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onCloseClicked(View v) {
    // Reopens the entity on screen in the presenter with the launch arguments. enableSave,
    // showSignDocument, cancelSign and showSignaturePopup also call it.
    Item vo = getActiveEntity();
    if (pageController != null && vo != null) {
      pageController.openPage(vo, getArguments(), true);
    }
  }

  @Override
  public void onReset() {
    // A Page that isPageEditable rejects shows the not-allowed dialog, and any other page gets an
    // annotation from the presenter. Items that are not pages are ignored.
    if (pageController == null) {
      return;
    }

    Item active = getCurrentPage();
    if ((active instanceof Page)) {
      if (!isPageEditable(((Page)active))){
        showEmpty();
      }else{
        pageController.addAnnotation((Page) active);
      }
    }
  }

  @Override
  public void onRecordStopped(String recordPath, long recordLength) {

    // Called when a recording ends. The orientation locked in onPageShown is unlocked first. With
    // a path, the video's duration and size are read and passed, with the page or file on screen,
    // to VideoFragment; then the recording state resets and clip mode closes the host activity.
    FragmentActivity activity = getActivity();
    AndroidUtils.lockOrientation(false, activity);

    if (!TextUtils.isEmpty(recordPath)) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      long duration = 0;
      int width = 0;
      int height = 0;
      FileInputStream fileInputStream = null;

      try {
        fileInputStream = new FileInputStream(recordPath);
        retriever.setDataSource(fileInputStream.getFD());
        try {
          String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
          String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
          String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
          // A NumberFormatException keeps 0 for the value that failed and for the values parsed
          // after it.
          duration = Long.parseLong(videoDuration);
          width = Integer.parseInt(videoWidth);
          height = Integer.parseInt(videoHeight);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      } catch (Throwable e) {
        // Any other failure shows the record-failed toast and returns, after the finally block,
        // without reaching finishRecordingState or the clip-mode close below.
        Log.e(TAG, "onRecordStopped() - ", e);
        ActivityNavigator.showToast(AppContext.getAppContext(), StringRes.record_failed_toast);
        return;
      } finally {
        IOUtilsCompat.closeQuietly(fileInputStream);
        try {
          // MediaMetadataRetriever.close exists from API 29; older versions use release.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            retriever.close();
          } else {
            retriever.release();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      Bundle extras = new Bundle();
      // The recording length reported by the monitor is passed as "startTime".
      extras.putLong("startTime", recordLength);
      extras.putLong("duration", duration);
      // The name is built from today's date in MM-dd-yyyy form, with .mp4 appended.
      extras.putString("recordName", AppContext.getString(StringRes.record_name_format, DateFormatUtils
              .formatDefault(System.currentTimeMillis(), "MM-dd-yyyy")) + ".mp4");
      extras.putString("path", recordPath);
      extras.putInt("video_width", width);
      extras.putInt("video_height", height);

      EntityVO vo = new EntityVO();
      vo.setObjectId(binder.getObjectId());
      extras.putParcelable("entity", ParcelUtils.wrap(vo));

      // Without an activity, the app context starts the video screen.
      Context context = activity;
      if (context == null) {
        context = AppContext.getAppContext();
        Log.d(TAG, "onRecordStopped activity is destroyed!");
      }

      if (currentPage != null) {
        if (currentPage instanceof Page) {
          BinderPageVO binderPage = new BinderPageVO();
          binderPage.copyFrom((Page) currentPage);
          extras.putParcelable("BinderPageVO", ParcelUtils.wrap(binderPage));
        } else if (currentPage instanceof BinderFile) {
          BinderFileVO binderFile = new BinderFileVO();
          binderFile.copyFrom((BinderFile) currentPage);
          extras.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFile));
        }
      }

      // Recordings stopped for storage carry the 500MB limit message.
      if (storageWarningLevel == WARNING_LEVEL_1_200M) {
        extras.putString("message",
                AppContext.getString(StringRes.storage_limit_message_format, String.format("%dMB", 500L)));
      }

      if (getFolderParcelable() != null) {
        extras.putParcelable("folder", getFolderParcelable());
      }
      if (pageController != null && pageController.isEditable()) {
        extras.putBoolean("Show_Share", true);
      } else {
        extras.putBoolean("Show_Share", false);
      }

      ActivityNavigator.startFragment(context, BinderNavigator.getStackType(8),
              VideoFragment.class, extras);
    }
    finishRecordingState();

    if (isClipMode() && activity != null) {
      activity.finish();
    }
  }

  protected void clearAnnotationState() {
    // Puts the shared AnnotationManager back to mode 0 and clears the listeners and the touch and
    // read-only flags this screen set.
    if (AnnotationManager.getInstance().getMode() != 0) {
      AnnotationManager.getInstance().setMode(0);
    }
    AnnotationManager.getInstance().setSelectionListener(null);
    AnnotationManager.getInstance().setToolChangeListener(null);
    AnnotationManager.getInstance().setDrawListener(null);
    AnnotationManager.getInstance().setPageListener(null);
    AnnotationManager.getInstance().setTouchEnabled(false);
    AnnotationManager.getInstance().setReadOnly(false);
  }

  @Override
  public void onScrolled(int x, int y) {
    if (getPrimaryFragment() != null) {
      getPrimaryFragment().updateScrollOffset(y);
    }
  }

  @Override
  public void showAnnotationDialog(Page entity, String assignedUserId) {
    // Opens the web editor for the page with request code 102, so onActivityResult refreshes that
    // page when the editor returns.
    BinderPageVO vo = new BinderPageVO();
    vo.setItemId(entity.getId());
    vo.setObjectId(entity.getObjectId());

    WEditorFragment.openEditor(getActivity(), this, 102,
            PageUtils.getDisplayTitle(getCurrentPage()), assignedUserId, vo);
  }

  @Override
  public void showUsers(List<String> searchQuery, final List<BinderMember> members) {
    // The mention popup is made on first use, anchored on the page container. Picking a user
    // inserts the mention in the chat view model unless the member count has reached the board's
    // cap.
    if (mentionPopup == null) {
      mentionPopup = new MentionPopup(getActivity(), pageContainer);
    }

    if (binder == null) {
      return;
    }

    mentionPopup.show(binder.getUserBoard(), searchQuery, members, new MentionPopup.MentionSelectListener() {
      @Override
      public void onMentionSelected(User user) {
        if (!UserCapUtil.checkBoardUsersReached(getContext(), members.size())) chatController.insertMention(user.getUserId());
      }
    }, false);
  }

  public void initCommentInput() {
    // Wires the comment input. Focus switches the window's soft input mode between resize and pan.
    // The send key builds a Page from the binder's object id and the page on screen, and saves the
    // text at the tap position stored in the input's tag; empty text is ignored.
    commentContainer = rootView.findViewById(IdRes.comment_container);
    mentionTextView = rootView.findViewById(IdRes.comment_input);
    mentionTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (getActivity() == null) return;
        if (hasFocus) {
          getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
          getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
      }
    });
    mentionTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND && pageController != null) {
          Bundle bundle = (Bundle) v.getTag();
          Page page = new Page();
          page.setObjectId(binder.getObjectId());
          page.setItemId(getCurrentPage().getId());

          String text = ((EditText) v).getText().toString();

          if (!TextUtils.isEmpty(text)) {

            // The tap coordinates come from the tag Bundle that showCommentInput set and
            // saveTouchPosition updated. The cast truncates them to whole pixels, so 120.8 becomes
            // 120.
            pageController.saveAnnotation(page, (int) bundle.getFloat("x"),
                    (int) bundle.getFloat("y"), text, null, 0L,

                    MemberListUpdater.collectMentionedNames(text, annotationHelper.getMentionedMembers(),
                            binder.getUserBoard()));

            hideCommentInput();
          }
        }
        return false;
      }
    });

    // No mention adapter is attached while the presenter is sharing.
    if (pageController == null || !pageController.isSharing()) {
      mentionTextView.setAdapter(annotationHelper);
    }
    mentionTextView.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.MentionQueryListener() {
      @Override
      public void onQueryChanged(CharSequence text) {
        if (annotationHelper != null) {
          annotationHelper.filterMembers(text.toString());
        }
      }

      @Override
      public void onMentionStarted() {
        if (annotationHelper != null) {
          MemberListUpdater.loadMemberDetails(annotationHelper);
        }
      }
    });
    mentionTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextUtils.isEmpty(s);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  @Override
  public void onDialogAction(DialogFragmentBase dialog) {
    // Applies the result of the dialogs this fragment builds, chosen by tag. The entity VO stored
    // by the builder methods says what to act on.
    super.onDialogAction(dialog);

    String tag = dialog.getTag();
    // rotate_page_dlg comes from showAnnotationDetail and rotates the page.
    if ("rotate_page_dlg".equals(tag)) {
      Bundle extras = dialog.getArguments();
      if (extras != null) {
        Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
        if (object instanceof BinderPageVO) {
          Page page = new Page();
          page.setItemId(((BinderPageVO) object).getItemId());
          page.setObjectId(((BinderPageVO) object).getObjectId());
          if (pageController != null) {
            pageController.rotatePage(page);
          }
        }
      }
    } else if ("rename_dlg".equals(tag)) {
      EditText editText = dialog.getContentView().findViewById(IdRes.rename_input);
      ActivityNavigator.hideKeyboard(getActivity(), editText);
      String text = editText.getText().toString();
      // A rename made only of spaces is ignored. Pages are renamed; files go to the presenter's
      // shareFile with the text, with the sign file swapped in for a sign-file VO.
      if (text.trim().length() > 0) {
        Bundle extras = dialog.getArguments();
        if (extras != null) {
          Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
          if (object instanceof BinderPageVO) { // Page entry
            Page page = new Page();
            page.setItemId(((BinderPageVO) object).getItemId());
            page.setObjectId(((BinderPageVO) object).getObjectId());
            if (pageController != null) {
              pageController.renamePage(page, text);
            }
          } else if (object instanceof BinderFileVO) { // File entry
            BinderFile file = new BinderFile();
            file.setItemId(((BinderFileVO) object).getItemId());
            file.setObjectId(((BinderFileVO) object).getObjectId());
            if (((BinderFileVO) object).isSignFile()) {
              file = file.getSignFile();
            }
            if (pageController != null) {
              pageController.shareFile(file, text);
            }
          }
        }
      }
    } else if ("add_to_do_dlg".equals(tag)) {
      EditText editText = dialog.getContentView().findViewById(IdRes.text_input);
      ActivityNavigator.hideKeyboard(getActivity(), editText);
      String text = editText.getText().toString();
      // Text made only of spaces is ignored. A file gets invites and a page shares the annotation,
      // both with the text.
      if (text.trim().length() > 0) {
        Bundle extras = dialog.getArguments();
        if (extras != null) {
          Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
          if (object instanceof BinderFileVO) {
            BinderFile file = new BinderFile();
            file.setItemId(((BinderFileVO) object).getItemId());
            file.setObjectId(((BinderFileVO) object).getObjectId());
            if (pageController != null) {
              pageController.sendInvites(text, null, file);
            }
          } else if (object instanceof BinderPageVO) {
            Page page = new Page();
            page.setItemId(((BinderPageVO) object).getItemId());
            page.setObjectId(((BinderPageVO) object).getObjectId());

            if (pageController != null) {
              pageController.shareAnnotation(text, null, page);
            }

          }
        }
      }
    } else if ("enter_password_dlg".equals(tag)) {
      EditText editText = dialog.getContentView().findViewById(IdRes.text_input);
      ActivityNavigator.hideKeyboard(getActivity(), editText);
      String text = editText.getText().toString();
      Bundle extras = dialog.getArguments();
      BinderFile file = null;
      Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
      if (object instanceof BinderFileVO) {
        file = ((BinderFileVO) object).toBinderFile();
      }

      // A typed password is checked against the file; an empty one opens the file without a
      // password.
      if (!TextUtils.isEmpty(text)) {
        if (pageController != null) {
          pageController.verifySignature(file, text);
        }
      } else {
        openFile(file);
      }
    } else if ("rearrange_pages_dlg".equals(tag)) {
      performRearrange();
    }
  }

  @Override
  public void onSignatureStateChanged(boolean allSigned) {
    // The flag is not read; mode 1 and content-library binders refresh the options menu.
    if (AnnotationManager.getInstance().getMode() == 1) {
      updateOptionsMenu(true);

    } else if (binder.isContentLibrary()) {
      updateOptionsMenu(true);
    }
  }

  @Override
  public void onPageNamesChanged(String video, String audio) {
    // Plays the first argument as a video URI when it is not empty; the second is only logged.
    Log.i(TAG, "onPlayVideo(), url={}, fileName={}", video, audio);
    if (!TextUtils.isEmpty(video)) {
      ActivityNavigator.playVideo(AppContext.getAppContext(), Uri.parse(video));
    }
  }

    // ---- members from PageViewFragment2.5.java ----

    private boolean isDragging;
    protected MenuItem signMenuItem;
    private LinearLayout bottomContainer;
    private SignFieldView signButton;
    private SignFieldView initialsButton;
    private SignFieldView textButton;
    private SignFieldView dateButton;
    private SignFieldView checkboxButton;
    private View loadingView;
    /**
     * onCreate fills both arrays from fill_colors and stroke_colors, so the lazy loads in
     * assignColors and buildSignatureBar only apply if those methods run before onCreate.
     */
    protected String[] fillColors;
    private String[] strokeColors;
    private boolean pendingUpdate = false;
    ActivityResultLauncher<Intent> choiceLauncher;

    @Override
    public void onStartFullScreenCamera(VideoCamera.Facing camera) {
        // Requests the full-screen camera with the given facing.
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", camera);
        cameraId = camera.getCameraId();
        fullScreenCamera = true;
        startFullscreenCamera();
    }

    protected void assignColors(final SigningRequest signee, final int index) {
        // Colours a signer by its index, wrapping around the palette: index 7 with five colours
        // takes the colour at index 2. The signer also gets its display name and its original
        // order, and becomes AnnotationManager's active signer and colour.
        if (fillColors == null) {
            fillColors = AppContext.getContext().getResources().getStringArray(ArrayRes.signee_fill_colors);
        }
        if (strokeColors == null) {
            strokeColors = AppContext.getContext().getResources().getStringArray(ArrayRes.signee_stroke_colors);
        }
        int fillColor = Color.parseColor(fillColors[index % fillColors.length]);
        int strokeColor = Color.parseColor(strokeColors[index % strokeColors.length]);
        User user = signee.getActor();
        signee.setFillColor(fillColor);
        signee.setStrokeColor(strokeColor);
        signee.setDisplayName(UserNameUtil.getDisplayName(user));
        signee.setOrder(signee.getOriginalOrder());
        AnnotationManager.getInstance().setActiveSignee(signee);
        AnnotationManager.getInstance().setActiveColor(fillColor);
    }

    @Override
    public void setPageIndex(int pageIndex) {
        // The value goes to the panel's comment count while the activity is alive and not
        // finishing.
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            if (this.actionPanel != null) {
                this.actionPanel.setCommentsCount(pageIndex);
            }
        }
    }

    @Override
    public void downloadFile(final String fileId, final String revisionId, final String fileType, final long fileSize, final String password, final String password2) {
        // Downloading needs the permission with code 20160; only the file id and revision reach
        // DownloadHelper.
        final FragmentActivity activity = this.getActivity();
        if (activity == null)
            return;
        PermissionHelper.request(activity, 20160, new PermissionRequest.Callback() {
            @Override
            public void onGranted(int requestCode) {
                DownloadHelper.download(getContext(), fileId, revisionId);
            }
        });
    }

    @Override
    public boolean canUndo() {
        // Undo is refused, with an alert, during a live meet.
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.meet_in_progress), null);
            return false;
        }
        return true;
    }

    @Override
    public void onFileEntered(BinderFile file) {
        // A password-protected file asks for its password; a null file is only logged.
        if (file == null) {
            Log.w("PageView", "onEnterP: no file object!");
            return;
        }
        Log.i("PageView", "onEnterP: file={}", file);
        showPasswordDialog(file, AppContext.getString(StringRes.enter_password_title), AppContext.getString(StringRes.enter_password_message));
    }

    @Override
    public void setEditable(boolean editable) {
        if (this.getActivity() == null)
            return;
        if (this.getActivity() != null && this.getActivity().isFinishing())
            return;
    }

    @Override
    public void onDragTypeSelected(int type) {
        // The superclass handles the drop first. Clearing isDragging then lets buildSignatureBar
        // run again.
        super.onDragTypeSelected(type);
        isDragging = false;
        // Re-enable the button of the dropped field type; type 0 re-enables all of them.
        switch (type) {
            case 70:
                if (initialsButton != null) {
                    initialsButton.setEnabled(true);
                }
                break;
            case 60:
                if (signButton != null) {
                    signButton.setEnabled(true);
                }
                break;
            case 80:
                if (dateButton != null) {
                    dateButton.setEnabled(true);
                }
                break;
            case 90:
                if (textButton != null) {
                    textButton.setEnabled(true);
                }
                break;
            case 100:
                if (checkboxButton != null) {
                    checkboxButton.setEnabled(true);
                }
                break;
            case 0:
                if (textButton != null) {
                    textButton.setEnabled(true);
                }
                if (signButton != null) {
                    signButton.setEnabled(true);
                }
                if (initialsButton != null) {
                    initialsButton.setEnabled(true);
                }
                if (dateButton != null) {
                    dateButton.setEnabled(true);
                }
                if (checkboxButton != null) {
                    checkboxButton.setEnabled(true);
                }
                break;
        }
    }

    public boolean isLoadingVisible() {
        if (loadingView == null) {
            return false;
        }

        return loadingView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showInvalidPassword(BinderFile file) {
        // Posted, so it runs after the presenter's call returns. The page pane learns of the bad
        // password, and the dialog reopens with the invalid-password texts.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Log.w("PageView", "showInvalidPassword: activity destroyed!");
                        return;
                    }
                    PagePane page = getPrimaryPageFragment();
                    if (page != null) {
                        page.onInvalidPassword(file);
                    }
                    showPasswordDialog(file, AppContext.getString(StringRes.invalid_password_title), AppContext.getString(StringRes.invalid_password_message));
                }
            });
        }
    }

    @Override
    public void onExit() {
        // Embedded binders broadcast ACTION_EXIT before the screen closes, as it does on a header
        // tap.
        if (binder.isEmbedded()) {
            Intent intent = new Intent(Actions.ACTION_EXIT);
            BroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        onHeaderClicked(null);
    }

    @Override
    public void scrollToPage(BinderPage page) {
        // Moves to the page's pager position; a page that is not in the pager is ignored.
        if (pagerAdapter != null) {
            int position = pagerAdapter.indexOf(page);
            if (position != -1) {
                if (pager != null) {
                    pager.setCurrentItem(position);
                }
            }
        }
    }

    @Override
    public void showShareDialog() {
        // Re-enables the panel's actions and hides the loading view and its keyboard.
        actionPanel.setActionsEnabled(true);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            AndroidUtils.hideKeyboard(getActivity(), loadingView);
        }
    }

    @Override
    public void onPageUpdated() {
        // Refreshes the buttons and lets an existing storage monitor recount.
        updateButtons(getCurrentPage());
        if (storageMonitor != null) {
            storageMonitor.refresh();
        }
    }

    @Override
    public void showConfirmDialog(String name, BinderFolder folder, BinderFile file, boolean alternate) {
        // The positive button hands name, folder and file to the presenter's confirmAction;
        // alternate picks the second title and message.
        setConfirmPending(true);
        String title = alternate ? AppContext.getString(StringRes.confirm_title_alt) : AppContext.getString(StringRes.confirm_title);
        String message = alternate ? AppContext.getString(StringRes.confirm_message_alt) : AppContext.getString(StringRes.confirm_message);
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(title).setMessage(message).setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setConfirmPending(false);
                pageController.confirmAction(name, folder, file);
            }
        });
        builder.show();
    }

    @Override
    public void onPositionSelected(PositionTag tag, float x, float y) {
        // The tag goes to the presenter with a BinderPage made from the binder's object id and the
        // page on screen.
        if (pageController != null) {
            BinderPage page = new BinderPage();
            page.setObjectId(binder.getObjectId());
            page.setId(getCurrentPage().getId());
            pageController.addPositionTag(page, tag, x, y);
        }
    }

    @Override
    public void onSwitchCamera(VideoCamera.Facing camera) {
        Log.i("PageView", "onSwitchCamera: cameraId={}", camera);
        // Only the floating camera switches; the full-screen camera ignores this.
        if (floatingWindowService != null) {
            floatingWindowService.switchCamera(camera.getCameraId());
        }
    }

    @Override
    public void showNoPermission() {
        // Without permission, the signers' bar, the progress strip and the page overlays hide, and
        // full screen ends.
        if (dragContainer != null) {
            dragContainer.setVisibility(View.GONE);
        }
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        getPrimaryPageFragment().hideOverlays();
        setFullscreen(false);
    }

    @Override
    public void onSignatureChanged(Element2 e) {
        if (signatureHelper != null) {
            signatureHelper.refresh();
        }
    }

    @Override
    public void showSaveError() {
        // Loading clears, the screen may sleep again (onEraseClicked kept it on) and a save-failed
        // toast shows.
        if (pageController != null) {
            pageController.setLoading(false);
        }
        AndroidUtils.keepScreenOn(false, getActivity());
        Toast.makeText(getContext(), StringRes.save_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public View createDialogView(DialogFragmentBase dialog) {
        // Builds the body of the rename, to-do and password dialogs; each input id matches what
        // onDialogAction reads. Other tags get null.
        View view = null;
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_rename, null);
            EditText editText = (EditText) view.findViewById(IdRes.rename_input);
            view.findViewById(IdRes.input_name).setVisibility(View.GONE); // the settings' field of the shared layout
            editText.setSingleLine();
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defaultText = args.getString("defaultText", "");
                editText.setText(defaultText);
            }
            // The default text is selected so that typing replaces it.
            editText.selectAll();
        } else if ("add_to_do_dlg".equals(tag)) {
            view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_add_todo, null);
            AutoMentionedTextView editText = (AutoMentionedTextView) view.findViewById(IdRes.text_input);
            editText.setAdapter(mentionAdapter);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.AutoMentionListener() {
                @Override
                public void onMentionQuery(CharSequence content) {
                    if (mentionAdapter != null) {
                        mentionAdapter.filter(content.toString());
                    }
                }

                @Override
                public void onMentionShow() {
                    if (mentionAdapter != null) {
                        MemberListUpdater.loadMemberDetails(mentionAdapter);
                    }
                }
            });
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defaultText = args.getString("defaultText", "");
                editText.setText(defaultText);

            }
            // The positive button is enabled only while the text contains a character other than
            // space.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String value = s.toString();
                    if (value.trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } else if ("enter_password_dlg".equals(tag)) {
            view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_enter_password, null);
            EditText editText = (EditText) view.findViewById(IdRes.text_input);
            editText.setHint(StringRes.password_hint);
        }
        return view;
    }

    public void showCreateWhiteBoardAnnotationTray() {
        // Enters annotation mode on the primary page and shows the tools. With no primary page
        // yet, the switch to the tool tray is posted to run later.
        Log.d("PageView", "showCreateWhiteBoardAnnotationTray()");
        if (actionPanel == null)
            return;

        isPanelShown = true;
        if (this.getPrimaryPageFragment() != null) {
            ((PagePane) pagerAdapter.getPrimaryItem()).enterAnnotationMode();
            actionPanel.hideActions();
            actionPanel.showAnnotationTools();
        } else {
            Log.i("PageView", "Primary item is null");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchToAnnotationTray2(true);
                }
            });
        }

        actionPanel.refreshLayout();
    }

    @Override
    public void onShareClicked(View v) {
        // Send for signatures (115) always shows; Sign now (116) shows only when the user has it
        // enabled.
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        // Item ids 115 and 116 are handled in handleMenuLock
        popupMenu.getMenu().add(0, 115, 0, getString(StringRes.Send_for_e_signatures2));
        if (AccountManager.getInstance().getCurrentUser().isSignNowEnabled()) {
            popupMenu.getMenu().add(0, 116, 0, getString(StringRes.Sign_Now2));
        }
        popupMenu.setOnMenuItemClickListener(item -> handleMenuLock(item));
        popupMenu.show();
    }

    @Override
    public void onStartCamera(VideoCamera.Facing camera) {
        // Requests the floating camera with the given facing.
        Log.i("PageView", "onStartCamera: cameraId={}", camera);
        cameraId = camera.getCameraId();
        fullScreenCamera = false;
        startFullscreenCamera();
    }

    @Override
    public void showRename(BinderFile file, String fileName, String id, String token) {
        // Exports under the new name only when the presenter says the name differs. The shared
        // ExportManager is reset and given the presenter, activity and file. A Document2 exports
        // with type 2 and as not editable; any other file exports with type 3 and its own
        // editability.
        if (pageController != null) {
            if (!pageController.isSameName(fileName, id, token)) {
                ExportManager.getInstance().reset();
                ExportManager.getInstance().setSource((FileManager) pageController);
                ExportManager.getInstance().setActivity(getActivity());
                ExportManager.getInstance().setFile(file);
                if (file instanceof Document2) {
                    ExportManager.getInstance().export(true, false, fileName, 2);
                } else {
                    ExportManager.getInstance().export(true, ItemUtils.isFileEditable((FileManager) pageController, file), fileName, 3);
                }
            }
        }
    }

    @Override
    public void onEraseClicked(View v) {
        // Starts recording. Only the current signer may record, and not while a live meet is
        // sharing the screen. The screen is kept on, RecordService is bound when clips are
        // supported, and capture permission is asked for next.
        if (!isCurrentSigner()) {
            ActivityNavigator.showMessage(getActivity(), AppContext.format(StringRes.waiting_for_signer, getSignerDisplayName()));
            return;
        }

        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isSharingScreen()) {
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.meet_in_progress), null);
            return;
        }

        AndroidUtils.keepScreenOn(true, getActivity());
        if (clipEnabled) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
            recordServiceBound = true;
        }
        requestCapturePermission();
    }

    @Override
    public void showDelete(BinderFile file) {
        // Posts event 213 with the file and closes the screen.
        EventDispatcher.getDefault().post(new BusEvent(file, 213));
        getActivity().finish();
    }

    @Override
    public void onPagesLoaded(List<Item> result) {
        // Replaces the pager's items with the loaded list and goes to the first one.
        pager.clearState();
        pagerAdapter.setItems(result);

        setCurrentPosition(0);
        updatePageCounter(0);
    }

    @Override
    public void openFeed(BinderFeed feed, Bundle bundle, boolean asPopup) {
        // A null bundle is replaced with an empty one before the feed opens as a popup or as a
        // page.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (asPopup) {
            BinderNavigator.openAsPopup(getActivity(), feed, bundle);
        } else {
            BinderNavigator.open(getActivity(), feed, bundle);
        }
    }

    public void showPositionTipsIfNeeded() {
        // A one-time tip recorded in preferences. It shows only when there is no sign file and
        // position comments are possible.
        if (!PreferenceUtil.getBoolean("ever_show_position_tips", false)) {
            if (pageController != null && pageController.getSignFile() == null && canShowAnnotation()) {
                Toast.makeText(getContext(), StringRes.position_tips, Toast.LENGTH_LONG).show();
                PreferenceUtil.putBoolean("ever_show_position_tips", true);
            }
        }
    }

    @Override
    public void onSignNowClicked(Document2 document) {
        // Signs when a creator name was recorded, the binder is writable and the document's room
        // is signable; a room that is not signable gets the not-allowed notice. With no name, or
        // with a read-only binder, canNavigate decides.
        if (!TextUtils.isEmpty(signFileUrl) && !binder.isReadOnly()) {
            if (new Room(document.getObjectId()).isSignable()) {
                proceedToSign();
            } else {
                showDeleteConfirm(getString(StringRes.sign_not_allowed));
            }
        } else {
            canNavigate();
        }
    }

    @Override
    public Bitmap onCreateVideoWatermark(Bitmap frame) {
        // Decorates one recorded frame. A hidden or disabled watermark returns null. The default
        // or custom image is decoded within 320 by 520. Running out of memory while decoding
        // leaves no watermark, and running out while compositing leaves a null result. The decoded
        // watermark is recycled before returning.
        boolean watermarkHidden = FeatureConfig.getInstance().isEnabled(BoolRes.hide_video_watermark);
        Bitmap result = null;
        if (watermarkHidden) {
            return null;
        }
        Bitmap watermark;
        try {
            if (!BrandingConfig.getInstance().isWatermarkEnabled()) {
                return null;
            }
            if (!BrandingConfig.getInstance().hasCustomWatermark()) {
                watermark = WatermarkUtils.decodeResource(getResources(), DrawableRes.default_watermark, 320, 520);
            } else {
                String path = BrandingConfig.getInstance().getWatermarkPath();
                if (!TextUtils.isEmpty(path)) {
                    watermark = WatermarkUtils.decodeFile(path, 320, 520);
                } else {
                    watermark = null;
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e("PageView", "onCreateVideoWatermark()", e);
            watermark = null;
        }
        try {
            result = WatermarkUtils.addWatermark(frame, watermark);
        } catch (OutOfMemoryError e) {
            Log.e("PageView", "onCreateVideoWatermark()", e);
        }
        ImageRecycler.recycleBitmap(watermark);
        return result;
    }

    @Override
    public void showChoiceSelector(ChoiceCallback listener, String currentChoice, String label, String choices) {
        // Stored because the selected choice comes back through selectResult after this method
        // returns. selectResult is registered when the fragment is created.
        this.selectChoiceListener = listener;
        // ChoiceListFragment is hosted in MXStackActivity and receives the label, current choice
        // and choices through its primary fragment arguments.
        Intent intent = new Intent(requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", ChoiceListFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putString("arg_key_label", label);
        bundle.putString("arg_key_current_selected_choice", currentChoice);
        bundle.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", bundle);
        selectResult.launch(intent);
    }

    @Override
    public boolean onBackPressed() {
        // The panel gets the back press first; only when it does not consume it does the
        // superclass handle it.
        return actionPanel.handleBackOrHomePressed() || super.onBackPressed();
    }

    @Override
    public void onStopDrawing() {
        // Opens the decline screen for result 125 with the sign file and the binder;
        // onActivityResult then declines with the reason given.
        Bundle args = new Bundle(getArguments());
        args.putParcelable("KEY_SIGN_FILE", pageController.getSignFile());
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderVO));
        ActivityNavigator.startFragmentForResult(getActivity(), this, 125, BinderNavigator.getStackActivityClass(8), DeclineSignRequestFragment.class.getName(), args);
    }

    @Override
    public void onCameraMinimized(View hostView, int cameraId) {
        // Switches from the full-screen camera, with a view refresh, to the floating window on the
        // same camera.
        Log.i("PageView", "onCameraMinimized: facing={}", cameraId);
        stopFullScreenCamera(true);
        startFloatingCamera(cameraId);
    }

    protected void startSignNow(Document2 document) {
        // Sign now on a document: the pager margin, full screen and AnnotationManager are prepared
        // before the presenter starts. On success, if the activity is still there, the signer is
        // recorded and the rest of the setup is posted; errors are only logged.
        setPagerTopMargin();
        setFullscreen(true);
        initSignatureSettings();
        pageController.startSignNow(document, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void t) {
                Log.i("PageView", "startSignNow: success");
                if (getActivity() != null) {
                    onSignFileSelected(document);
                    mainHandler.post(() -> finishSignSetup(document));
                }
            }

            private void finishSignSetup(Document2 document) {
                // Checked again because the posted task runs after the callback has returned.
                if (getActivity() == null)
                    return;
                showPages(true, document);
                getPrimaryPageFragment().setSignMode(true);
                updateOptionsMenu(true);
                updatePageIndicator();
                showTitle(AppContext.getString(StringRes.sign_now_title));
                actionPanel.enterSignMode();
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e("PageView", "startSignNow: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onSizeClicked(View v) {
        // Resets pageIndex to 0, refreshes the buttons and stops the recording.
        pageIndex = 0;
        updateButtons(getCurrentPage());
        doRecord(false);
    }

    @Override
    public void scrollToTop() {
        if (this.getPrimaryPageFragment() != null) {
            this.getPrimaryPageFragment().scrollToTop();
        }
    }

    @Override
    public void showNoNetwork() {
        // Rebuilds the real-signees argument; without signees nothing changes. Otherwise the first
        // signee with a non-empty object id supplies that id to a new Document2 keyed by the
        // not-started step id. The argument list is then replaced with that document's signees and
        // written back under the same key.
        List<BinderSigneeVO> realSignees = (List<BinderSigneeVO>) ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (realSignees == null || realSignees.isEmpty())
            return;
        List<Item> signees = new ArrayList<>(realSignees.size());
        String pageId = "";
        for (BinderSigneeVO signeeVO : realSignees) {
            Item realSignee = signeeVO.toBinderSignee();
            signees.add(realSignee);
            if (TextUtils.isEmpty(pageId)) {
                pageId = realSignee.getObjectId();
            }
        }
        String workflowStartedPageItemId = getArguments().getString("workflow_not_started_step_item_id");
        Document2 start_pageObject = new Document2();
        start_pageObject.setId(workflowStartedPageItemId);
        start_pageObject.setObjectId(pageId);

        //Clear data and use start_page object to reset.
        realSignees.clear();
        for (SigningRequest signee : start_pageObject.getSignees()) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(signee);
            realSignees.add(signeeVO);
        }
        getArguments().putParcelable("workflow_esign_real_signees", ParcelUtils.wrap(realSignees));
    }

    // ---- members from PageViewFragment2.6.java ----


    private PopupWindow actionPopup;
    private SignFieldView pageLoader;
    private int pendingIndex;
    private LinearProgressIndicator progressBar;
    private SignFieldView cancelAction;
    private boolean panelShown;

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        actionPanel.updateLayout();
    }

    @Override
    public float getSignBarHeight() {
        // Height of the progress strip while it shows, else 0.
        if (progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
            return progressContainer.getHeight();
        }
        return 0;
    }

    @Override
    public float getToolBarHeight() {
        if (actionPanel.getToolbar() != null && actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
            return actionPanel.getToolbar().getHeight();
        }
        return 0;
    }

    public void signFrom(Document2 document2) {
        // Signs from the document; offline nothing happens. Setup runs now and the rest is posted:
        // presenter permissions with the palettes, the page prepared, the title, the menus, the
        // signers' bar without auto-open, and the indicator.
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }
        setPagerTopMargin();
        setFullscreen(true);
        initSignatureSettings();
        onSignFileSelected(document2);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pageController.updatePermissions(document2, fillColors, strokeColors);
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().prepareForSign();
                }
                showTitle(AppContext.getString(StringRes.sign_document));
                actionPanel.hideClipFlipper();
                updateOptionsMenu(true);
                showPages(false, document2);
                PageViewFragment2.this.updatePageIndicator();
            }
        });
    }

    @Override
    public void onTextClicked(View view) {
        // While the panel is shown, a Page is handed on as a whiteboard and the host
        // activity is finished after the broadcast.
        if (panelShown) {
            Item item = getCurrentPage();
            if (item instanceof Page) {
                ((FileBrowserPresenterImpl) pageController).prepareWhiteboard((Page) item);
                // The page goes out as a Parceler-wrapped BinderPageVO under "pager" in a local
                // broadcast.
                Intent i = new Intent("com.belrazo.temp.whiteboard");
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.copyFrom((Page) item);
                i.putExtra("pager", Parcels.wrap(pageVO));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                getHostActivity().finish();
            }
        } else {
            // Done on the annotation tools: annotating the page ends
            onDoneClicked(view);
        }
    }

    @Override
    public void showCommentInput(float tapX, float tapY) {
        // While the clip shows, a tap dismisses it on an image page and no input opens. Otherwise
        // the tap position and ids go into a Bundle stored as the input's tag for the send key.
        // With no binder the Bundle stays empty, and the send reads 0 for x and y.
        if (actionPanel != null && actionPanel.isClipShowing()) {
            if (getPrimaryFragment2().getContentFragment() instanceof ImagePageFragment) {
                ((ImagePageFragment) getPrimaryFragment2().getContentFragment()).dismissClip();
            }
            return;
        }
        Bundle params = new Bundle();
        if (binder != null) {
            params.putString("binderId", binder.getBinderId());
            params.putString("pageId", getCurrentPage().getId());
            params.putFloat("x", tapX);
            params.putFloat("y", tapY);
        }
        if (mentionTextView != null
                && commentContainer != null) {
            commentContainer.setVisibility(View.VISIBLE);
            mentionTextView.requestFocus();
            mentionTextView.setTag(params);
            ActivityNavigator.showSoftKeyboard(getHostActivity(), mentionTextView);
        }
    }

    @Override
    public void onPageShown() {
        // The orientation locks, the panel enters annotation mode and the page is remembered for
        // the recording.
        AndroidUtils.lockOrientation(true, getHostActivity());
        if (actionPanel != null) {
            actionPanel.enterAnnotationMode();
        }
        currentPage = getCurrentPage();
    }

    /** Shows a sign document as it stands (its pages and signers), to read. */
    public void viewSignFile(Document2 document) {
        // The presenter shows the document first, then onDocumentReady sets up the signing state,
        // and the signers' bar fills without opening a signer.
        if (document == null || pageController == null) {
            return;
        }
        pageController.showDocument(document, document.getId());
        onDocumentReady(document);
        showPages(false, document);
    }

    /** The signee colours (ArrayRes.signee_colors), read when a signee is first given fields. */
    protected String[] colorStrings;

    /** The signer's own turn on the document: the signing flow starts on it. */
    public void finishSignature(Document2 document) {
        startSignFlow(document);
    }

    /** Placing fields is given up: the edit on the page is dropped and the screen leaves full screen. */
    public void cancelNext() {
        // The edit is dropped before full screen ends.
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().cancelEdit();
        }
        setFullscreen(false);
    }

    public void signNow(Document2 document) {
        // signFrom calls onSignFileSelected as well, so the presenter receives the document twice.
        // Stage 1 is set after signFrom returns, but signFrom's main work is posted, so that work
        // runs with stage 1 already set. Offline, signFrom returns early and stage 1 is set all
        // the same.
        onSignFileSelected(document);
        signFrom(document);
        // the sender places the signers' fields (stage 1); Next then creates the request
        AnnotationManager.getInstance().setSignStage(1);
    }

    @Override
    public void onClearAll() {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().clearAnnotations(true);
        }
    }

    @Override
    public void enableSave() {
        // Posts bus event 233 and reopens the entity on screen.
        EventBus.getDefault().post(new BusEvent(233));
        onCloseClicked(null);
    }

    @Override
    public void onToggleClicked(View view, boolean selected) {
        // Selecting picks the tool for the view's id; deselecting the laser pointer clears the
        // page's annotations.
        if (selected) {
            onPageSelected3(view.getId());
        } else {
            PageFragment page = getPrimaryFragment2();
            if (page != null && page.getCurrentTool() == ToolType.LaserPointer) {
                onClearAll();
            }
        }
    }

    @Override
    public void showFileLink(String s, String title, BinderFile file) {
        // Downloads the link under the title and tracks the file.
        DownloadHelper.download2(getHostActivity(), Uri.parse(s.toString()), title);
        TransactionHelper.trackFile(file);
    }

    @Override
    public void showSignDocument(Document2 document2) {
        // Opens the signature-and-initials screen, found by class name, for the document in
        // sign-now mode, then reopens the entity on screen.
        BinderObjectVO obj = new BinderObjectVO();
        obj.copyFrom(new Room(document2.getBinderId()));
        BinderFileVO binderFile = new BinderFileVO();
        binderFile.copyFrom(document2);
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(obj));
        args.putParcelable("BinderFileVO", Parcels.wrap(binderFile));
        args.putBoolean("key_sign_now", true);

        ActivityNavigator.showFragment(requireActivity(), BinderNavigator.getTargetActivity(8),
                SIGNATURE_INITIALS_FRAGMENT, args,
                "SignatureInitialsFragment");
        onCloseClicked(null);
    }

    @Override
    public void showNotice(int docId, String docName) {
        // Confirm opening the web editor
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getHostActivity());
        int msgTxtId = StringRes.open_web_editor;
        // The positive button routes to this fragment under the "open_webeditor_confirm" tag.
        builder.setMessage(getResources().getString(StringRes.web_editor_confirm_message));

        builder.setPositiveButton(msgTxtId, this);
        builder.show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onPageSelected(int position) {
        // Delegates to onPageSelected2, which calls the superclass's onPageSelected.
        onPageSelected2(position);
    }

    @Override
    public void onPageSelected2(final int position) {
        // Brings everything in line with the newly selected pager position: panel, menus, title,
        // buttons, sign button, pagination and the mandatory-read bar, followed by a posted task
        // and a delayed one.
        Log.i("PageView", "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);
        updateActionPanel();

        hideSelectContextMenu2();
        Item item = null;
        if (pagerAdapter != null) {
            Log.i("PageView", "onPageSelected: count={}", pagerAdapter.getPageCount());
            item = pagerAdapter.getPageAt(position);
            // Files and empty slots hide the edit tools; moving to a page while editing ends the
            // edit.
            if (item instanceof BinderFile
                    || item == null) {
                hideEditTools();
            } else if (isEditing()) {
                onDoneClicked(null);
            }

            updateTitleForItem(item);
            updateButtons(item);
        }

        if (actionPanel != null) {
            // Outside mode 3 the sign button follows a writable binder and canOpenCamera. A binder
            // with signing disabled hides it in every mode.
            if (AnnotationManager.getInstance().getMode() != 3) {
                actionPanel.setSignButtonVisible(!binder.isReadOnly() && canOpenCamera());
            }

            if (binder.isSignDisabled()) {
                actionPanel.setSignButtonHidden(true);
            }
        }

        int count = 1;
        int page = 1;
        if (actionPanel != null) {
            // Without the floating camera the panel shows the page number within the page's file.
            // A page of type 1 hides it, and a Page with a file shows numbers relative to that
            // file (count and page both default to 1). With the floating camera,
            // updatePageIndicator is used instead.
            if (!actionPanel.hasFloatingCamera()) {
                if (item instanceof Page) {
                    Page p = (Page) item;
                    if (p.getPageType() == 1) {
                        actionPanel.setPaginationVisible(false);
                    } else {
                        // Update the page count in action panel
                        BinderFile bf = ((Page) item).getFile();
                        if (bf != null) {
                            count = bf.getPageCount();
                            page = pagerAdapter.getPageNumber(item);
                        }
                        actionPanel.setPaginationVisible(true);
                    }
                    // An existing selected page is set again; the page on screen becomes selected
                    // only when there is none.
                    if (pageController != null && pageController.getSelectedPage() != null) {
                        pageController.setSelectedPage(pageController.getSelectedPage());
                    } else if (pageController != null) {
                        pageController.setSelectedPage(item);
                    }
                } else {
                    actionPanel.setPaginationVisible(false);
                    if (pageController != null) {
                        pageController.setSelectedPage(item);
                    }
                }
                if (count != 0) {
                    actionPanel.updatePagination(getString(StringRes.page_of_pages, page, count), count != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }

        // Posted: an image page gets the edit tools unless the clip shows and is then refreshed,
        // and the one-shot autoEnableComment argument is applied.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null) {
                    Log.w("PageView", "onPageSelected: activity destroyed!");
                    return;
                }
                PageFragment page = getPrimaryFragment2();
                if (page == null) {
                    Log.w("PageView", "onPageSelected: cannot get primary fragment!");
                } else if (page.getContentFragment() instanceof ImagePageFragment) {
                    if (!actionPanel.isClipShowing()) {
                        showEditTools();
                    }
                    refreshPrimaryPage();
                }
                openFlowFromArguments();
            }
        });

        // Dynamically expand doc pages
        pager.postDelayed(new Runnable() {
            // After 300 ms, a multi-page file next to the selected item is replaced in place by
            // its pages. Example: items [A, F(3 pages), B] with B selected at 2. F at index 1
            // expands to [A, F1, F2, F3, B], B moves to 4 and p becomes 2 + 3 - 1 = 4. The item
            // after p expands the same way without moving p, and the pager jumps to p when
            // anything changed.
            @Override
            public void run() {
                // Replace a neighbouring multi-page file with its pages
                int p = position;
                boolean changed = false;
                int index = position - 1;
                // Inserting the pages after the file and then removing the file at its index puts
                // the pages where the file was.
                if (index >= 0 && index < pagerAdapter.getPageCount()) {
                    Item item = pagerAdapter.getPageAt(index);
                    if (item instanceof BinderFile) {
                        List<Page> pages = ((BinderFile) item).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            changed = true;
                            // Reset the current position
                            p = position + pages.size() - 1;
                            pagerAdapter.getPages().addAll(index + 1, pages);
                            pagerAdapter.getPages().remove(index);
                        }
                    }
                }

                // This uses the current position plus one. Expanding the item after the current
                // one does not move the current page, so p is left alone here.
                index = p + 1;
                if (index >= 0 && index < pagerAdapter.getPageCount()) {
                    Item item = pagerAdapter.getPageAt(index);
                    if (item instanceof BinderFile) {
                        List<Page> pages = ((BinderFile) item).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            changed = true;
                            pagerAdapter.getPages().addAll(index + 1, pages);
                            pagerAdapter.getPages().remove(index);
                        }
                    }
                }

                if (changed) {
                    pagerAdapter.notifyPagesChanged();
                    // Try to reset the current position to the original page
                    pager.setCurrentItemImmediately(p);
                }
            }
        }, 300L);

        if (pagerAdapter != null) {
            // Number of pages after the current one
            int currentEndPos = pagerAdapter.getPageCount() - 1 - position;
            // Pages left after the one on screen: with 10 pages and position 7 this is 2.
            updateMandatoryReadBar(currentEndPos);
        }
    }

    public void cancelSign() {
        // Reopens the entity and leaves full screen.
        onCloseClicked(null);
        setFullscreen(false);
    }

    public void startSignFromPage(final Page page) {
        // Signs from a page. The page's document is uploaded; on success, if the activity is still
        // there, the document is recorded, the page is shown and the signer's part starts. Errors
        // are only logged.
        setPagerTopMargin();
        setFullscreen(true);
        updateProgressBar();
        initSignatureSettings();
        pageController.uploadDocument(page.getDocument(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i("PageView", "startMySign: success");
                if (getHostActivity() != null) {
                    onSignFileSelected(page.getDocument());
                    pager.showPage(page);
                    showSign(page.getDocument());
                }
            }

            @Override
            public void onError3(int i, String s2) {
                Log.e("PageView", "startMySign: errorCode={}, message={}", i, s2);
            }
        });
    }

    @Override
    public void hideDialog() {
        // Asks before leaving the sign flow; Yes posts event 222 and closes the screen through
        // onCancelSign.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.Exit_Sign_Flow)
                .setMessage(StringRes.Exit_Edit_Flow_Description)
                .setCancelable(false)
                .setPositiveButton(StringRes.Yes, this::onCancelSign)
                .show();
    }

    public void finishSigning() {
        // Offline nothing happens. Unsaved page changes are saved first behind a progress
        // indicator, then the create-sign step opens; a failed save hides the progress and shows
        // the error toast.
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }
        if (getPrimaryFragment2().hasUnsavedChanges()) {
            showProgress();
            getPrimaryFragment2().saveChanges(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    hideProgress();
                    openCreateSign();
                }

                @Override
                public void onError3(int i, String s) {
                    hideProgress();
                    close();
                }
            });
        } else {
            openCreateSign();
        }
    }

    public void startSignFlow(final Document2 item) {
        // The signer's own flow: setup, palettes to the presenter, then upload. On success mode 2
        // is set before the pages refresh and the document is made ready, so the steps after it
        // run in that mode; onDocumentReady then sets stage 3.
        setPagerTopMargin();
        setFullscreen(true);
        initSignatureSettings();
        if (pageController != null) {
            pageController.updatePermissions(item, fillColors, strokeColors);

            pageController.uploadDocument(item, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("PageView", "startMySign: success");
                    AnnotationManager.getInstance().setMode(2);
                    if (getHostActivity() != null) {
                        if (pageController != null) {
                            pageController.refreshPages();
                        }
                        onDocumentReady(item);
                        updateProgressBar();
                        onSignFileSelected(item);
                        showSign(item);
                    }
                }

                @Override
                public void onError3(int i, String errorMsg) {
                    Log.e("PageView", "startMySign: errorCode={}, message={}", i, errorMsg);
                }
            });
        }
    }

    @Override
    public void onPageSelected3(final int pos) {
        // After the page's tool resets, the view id picks the new tool from actionPanel.toolMap.
        PageFragment page = getPrimaryFragment2();
        if (page == null) {
            Log.w("PageView", "onAnnotationStarted: cannot get primary fragment!");
            return;
        }
        page.resetTool();
        page.setTool(actionPanel.toolMap.get(pos));
    }

    // Builds the bar of draggable sign field buttons
    protected void buildSignatureBar(SigningRequest signingRequest, int num) {
        // Rebuilds the field buttons for a signer, and does nothing while a field is being
        // dragged. All five buttons use the palette colour at the signer's position modulo the
        // palette length. They share one LayoutParams object, so the right margin set before the
        // checkbox applies to each of them.
        if (isDragging) {
            return;
        }
        annotationContainer.removeAllViews();
        if (fillColors == null) {
            fillColors = AppContext.getContext().getResources().getStringArray(ArrayRes.sign_field_fill_colors);
        }
        if (strokeColors == null) {
            strokeColors = AppContext.getContext().getResources().getStringArray(ArrayRes.sign_field_stroke_colors);
        }
        int fillColor_ = android.graphics.Color.parseColor(fillColors[num % (fillColors.length)]);
        int storkeColor_ = android.graphics.Color.parseColor(strokeColors[num % (strokeColors.length)]);
        LinearLayout.LayoutParams leftMargin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftMargin.leftMargin = AppContext.getDimensionPixelSize(DimenRes.sign_field_margin);
        pageLoader = new SignFieldView(AppContext.getContext());
        pageLoader.setLayoutParams(leftMargin);
        pageLoader.bind(AppContext.getString(StringRes.signature), ResourceIds.ic_signature, fillColor_, storkeColor_, true);
        // A long press finishes any edit, takes the signers' bar height as the drag shadow's
        // vertical offset, and starts a drag whose plain-text clip names the field type.
        // startDragAndDrop exists from API 24, and older versions use startDrag. The button stays
        // disabled until onDragTypeSelected enables it again.
        pageLoader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().finishEditing();
                }

                dragOffsetY = dragContainer.getHeight();
                ClipData data = ClipData.newPlainText("signature", "signature");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pageLoader.startDragAndDrop(data, new SignatureDragShadow(view, dragOffsetY),
                            pageLoader, View.DRAG_FLAG_OPAQUE);
                } else {
                    pageLoader.startDrag(data, new SignatureDragShadow(view, dragOffsetY),
                            pageLoader, View.DRAG_FLAG_OPAQUE);
                }
                isDragging = true;
                pageLoader.setEnabled(false);

                return true;
            }
        });

        annotationContainer.addView(pageLoader);

        initialsButton = new SignFieldView(AppContext.getContext());
        initialsButton.setLayoutParams(leftMargin);
        initialsButton.bind(AppContext.getString(StringRes.initials), ResourceIds.ic_initials, fillColor_, storkeColor_, true);
        initialsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().finishEditing();
                }
                dragOffsetY = dragContainer.getHeight();
                ClipData data = ClipData.newPlainText("ab", "ab");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    initialsButton.startDragAndDrop(data, new SignatureDragShadow(view, dragOffsetY),
                            initialsButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    initialsButton.startDrag(data, new SignatureDragShadow(view, dragOffsetY),
                            initialsButton, View.DRAG_FLAG_OPAQUE);
                }
                isDragging = true;
                initialsButton.setEnabled(false);

                return true;
            }
        });

        annotationContainer.addView(initialsButton);

        dateButton = new SignFieldView(AppContext.getContext());
        dateButton.setLayoutParams(leftMargin);
        dateButton.bind(AppContext.getString(StringRes.date), ResourceIds.ic_date, fillColor_, storkeColor_, true);
        dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().finishEditing();
                }

                dragOffsetY = dragContainer.getHeight();
                ClipData data = ClipData.newPlainText("date", "date");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dateButton.startDragAndDrop(data, new SignatureDragShadow(view, dragOffsetY),
                            dateButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    dateButton.startDrag(data, new SignatureDragShadow(view, dragOffsetY),
                            dateButton, View.DRAG_FLAG_OPAQUE);
                }
                isDragging = true;
                dateButton.setEnabled(false);

                return true;
            }
        });

        annotationContainer.addView(dateButton);

        cancelAction = new SignFieldView(AppContext.getContext());
        cancelAction.setLayoutParams(leftMargin);
        cancelAction.bind(AppContext.getString(StringRes.text), ResourceIds.ic_text, fillColor_, storkeColor_, true);
        cancelAction.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().finishEditing();
                }

                dragOffsetY = dragContainer.getHeight();
                ClipData data = ClipData.newPlainText("text", "text");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cancelAction.startDragAndDrop(data, new SignatureDragShadow(view, dragOffsetY),
                            cancelAction, View.DRAG_FLAG_OPAQUE);
                } else {
                    cancelAction.startDrag(data, new SignatureDragShadow(view, dragOffsetY),
                            cancelAction, View.DRAG_FLAG_OPAQUE);
                }
                isDragging = true;
                cancelAction.setEnabled(false);

                return true;
            }
        });

        annotationContainer.addView(cancelAction);

        checkboxButton = new SignFieldView(AppContext.getContext());
        leftMargin.rightMargin = AppContext.getDimensionPixelSize(DimenRes.sign_field_margin);
        checkboxButton.setLayoutParams(leftMargin);
        checkboxButton.bind(AppContext.getString(StringRes.checkbox), ResourceIds.ic_checkbox, fillColor_, storkeColor_, true);
        checkboxButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().finishEditing();
                }

                dragOffsetY = dragContainer.getHeight();
                ClipData data = ClipData.newPlainText("checkbox", "checkbox");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    checkboxButton.startDragAndDrop(data, new SignatureDragShadow(view, dragOffsetY),
                            checkboxButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    checkboxButton.startDrag(data, new SignatureDragShadow(view, dragOffsetY),
                            checkboxButton, View.DRAG_FLAG_OPAQUE);
                }
                isDragging = true;
                checkboxButton.setEnabled(false);

                return true;
            }
        });

        annotationContainer.addView(checkboxButton);
        annotationContainer.setVisibility(View.VISIBLE);

        // The picked signer becomes active and its row in the bar is refreshed.
        updateSigneeSelection(signingRequest, num);
    }

    public void showSignaturePopup() {
        // When this user can sign now, a popup with decline and cancel opens at the bottom of the
        // content root, and its buttons come back to onClick. Otherwise the entity reopens, the
        // page leaves annotation and full screen ends.
        if (binder.canSign() && isSignPageActive()) {
            actionPopup = AndroidUtils.createSignPopup(getHostActivity(), this);
            if (actionPopup != null) {
                actionPopup.showAtLocation(rootView.<View>findViewById(IdRes.content_root),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            onCloseClicked(null);
            PageFragment page = getPrimaryFragment2();
            if (page != null) {
                page.exitAnnotation();
            }
            setFullscreen(false);
        }
    }

    @Override
    public void onPageEvent(ElementInfo elementInfo) {
        // A sign element on the page selects its signer in the signers' bar.
        if (ElementUtils.isSignElement(elementInfo.getType())) {
            if (eventHandler != null) {
                eventHandler.selectItemFor(elementInfo);
            }
        }
    }


    // ---- members from PageViewFragment2.7.java ----


	private static final int REQUEST_CODE_IMAGE_ADD      = 102;
	/**
	 * Result of the decline-reason screen; it carries KEY_DECLINE_REASON.
	 */
	private static final int REQUEST_CODE_SIGN_REASON_MODE  = 125;
	/**
	 * Result of the system screen-capture consent asked for in requestCapturePermission.
	 */
	private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
	/**
	 * Result of the overlay permission settings opened by startFloatingCamera.
	 */
	private static final int REQUEST_CODE_OVERLAY_PERMISSION  = 109;





	/**
	 * handle of store monitor
	 */

	/**
	 * The recorder service.
	 */

	/**
	 * Whether the OS version supports the clip feature.
	 */

	/**
	 * The camera view.
	 */

	/**
	 * The camera view id for floating mode.
	 */





	private boolean showOptionsMenu;

	/**
	 * Created in onCreate and opened in showFileDetail only to test a PDF password.
	 */
	private PdfDocument pdfDocument;


	/**
	 * Registered in onCreate and unregistered in onDestroyView through BroadcastManager; the kill
	 * action finishes the host activity.
	 */
	BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_kill_activity")) {
				getHostActivity().finish();
			}
		}
	};

	public void onDocumentReady(final Document2 document)
	{
		// Gets a sign document ready to view or sign: stage 3, the completed flag for status 40,
		// the pager margin, the workflow flag and the AnnotationManager settings, then the
		// presenter loads it with the palettes. The document is recorded and titled and the
		// indicator updates. Binders that are not workflows, and mock steps, enable the panel,
		// while real workflow steps enter sign mode. The bottom panel follows the status 100 ms
		// later, and the progress strip hides.
		AnnotationManager.getInstance().setSignStage(3);
		if (document != null && document.getStatus() == 40) {
			AnnotationManager.getInstance().setSignCompleted(true);
		}

		setPagerTopMargin();

		if (binder != null && binder.isWorkflow()) {
			AnnotationManager.getInstance().setWorkflow(true);
		}
		initSignatureSettings();

		if (pageController != null) {
			pageController.loadDocument(document, fillColors, strokeColors);
		}
		if (document != null) {
			onSignFileSelected(document);
			showTitle(document.getName());
		}
		updatePageIndicator();

		if (binder == null || !binder.isWorkflow() || isWorkflowStepMock()) {
			setPanelEnabled(true);
			onDocumentViewChanged(document);
		} else {
			actionPanel.enterSignMode();
		}

		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateBottomPanelForStatus(document);
			}
		}, 100);
		if (progressContainer != null) {
			progressContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In clip mode the panel turns on its clip controls once the activity exists.
		if (clipEnabled && isClipMode()) {
			actionPanel.setClipEnabled(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the results of the web editor (102), the overlay settings (109), screen capture
		// (129) and the decline screen (125).
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
			case REQUEST_CODE_IMAGE_ADD:
				// The page comes from the returned BinderPageVO when there is one, else null, and
				// is refreshed. An OK result with the web-note update action also updates the page
				// from the returned file.
				if (pageController != null) {
					Page page = null;
					if (data != null) {
						Object p = ParcelUtils.unwrap(data.getParcelableExtra("BinderPageVO"));
						if (p instanceof BinderPageVO) {
							page = new Page();
							page.setItemId(((BinderPageVO) p).getItemId());
							page.setObjectId(((BinderPageVO) p).getObjectId());
						}
					}
					pageController.refreshPage(page, "", false);
					if (resultCode == Activity.RESULT_OK && data != null
							&& "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
						Uri uri = data.getData();
						if (uri != null) {
							pageController.updateWebNote(page, FileUriUtil.getPathFromUri(getHostActivity(), uri));
						}
					}
				}
				break;
			case REQUEST_CODE_OVERLAY_PERMISSION:
				// A granted overlay permission retries the floating camera; a refusal disables the
				// floating camera in the panel.
				if (AndroidUtils.isMarshmallowOrLater()) {
					if (Settings.canDrawOverlays(getContext())) {
						Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
						actionPanel.setFloatingCameraEnabled(true);
						startFloatingCamera(cameraId);
					} else {
						Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
						actionPanel.setFloatingCameraEnabled(false);
					}
				}
				break;
			case REQUEST_CODE_SCREEN_CAPTURE:
				// A declined capture stops here. An accepted one starts projection in
				// RecordService when it is bound, then the recording setup; without the service
				// nothing starts.
				if (resultCode != Activity.RESULT_OK) {
					Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
					return;
				} else {
					if (recordService != null) {
						Context context = getContext();
						recordService.startProjection(context, resultCode, data);
						doRecord(true);
					}
				}
				break;
			case REQUEST_CODE_SIGN_REASON_MODE:
				// The reason is sent together with the presenter's current sign file.
				if (resultCode == Activity.RESULT_OK) {
					String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
					if (pageController != null) {
						pageController.declineSign(pageController.getCurrentSignFile(), declineReason);
					}
				}
				break;
		}
    }

	@Override
	public void onClick(View v)
	{
		// Handles the popup, bar and bottom-panel buttons after the superclass.
		super.onClick(v);

		if (v.getId() == IdRes.btn_back) {
			onHeaderClicked(null);
			setFullscreen(false);
		} else if (v.getId() == IdRes.btn_decline) {
			// Decline records the original resource URL, opens the decline screen for result 125
			// with the sign file and the binder, and closes the popup.
			Document2 doc = pageController.getCurrentSignFile();
			signFileUrl = FileUrlUtil.getUrl(doc.getOriginalResource());

			Bundle arg = new Bundle(getArguments());
			arg.putParcelable("KEY_SIGN_FILE", doc);

			BinderObjectVO boVO = new BinderObjectVO();
			boVO.copyFrom(binder);
			arg.putParcelable("BinderObjectVO", ParcelUtils.wrap(boVO));
			ActivityNavigator.startForResult(getHostActivity(), this,
					REQUEST_CODE_SIGN_REASON_MODE, BinderNavigator.getActivityClass(8),
					DeclineSignRequestFragment.class.getName(), arg);
			if (actionPopup != null && actionPopup.isShowing()) {
				actionPopup.dismiss();
			}
		} else if (v.getId() == IdRes.btn_cancel) {
			if (actionPopup != null && actionPopup.isShowing()) {
				actionPopup.dismiss();
			}
		} else if (v.getId() == IdRes.btn_confirm) {
			// The strip is refreshed first; the button's text then chooses between finishing the
			// selected element and finishing the signing.
			updateProgressBar();
			if (getString(StringRes.btn_confirm_next).equals(confirmButton.getText())) {
				doneSelectedElement(confirmButton);
			} else {
				finishSigning();
			}
		} else if (v.getId() == IdRes.btn_done) {
			// Done posts event 209 with the mandatory-read settings, when they were loaded, and
			// closes the activity.
			if (annotationHelper2 != null) {
				EventHub.getDefault().post(new BusEvent(annotationHelper2, 209));
			}
			getHostActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs first. The presenter is built and initialized with the inherited
		// binder before the mention adapter and the chat lookup, and the saved sign stage is
		// restored before the posted restore task reads it.
		super.onCreate(savedInstanceState);

		// Clips need API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			clipEnabled = true;
		} else {
			clipEnabled = false;
		}

		IntentFilter killActivityFilter = new IntentFilter("action_kill_activity");
		BroadcastManager.getInstance(getContext()).registerReceiver(killActivityReceiver, killActivityFilter);

		// One presenter object serves under both names.
		pageController = new FileBrowserPresenterImpl();
		presenter = pageController;
		pageController.initialize(binder);

		annotationHelper = new MentionAdapter<>(getHostActivity(), new ArrayList<>());
		annotationHelper.setBinder(binder);
		// The chat controller registered for the binder's user binder supplies the annotation
		// session when there is one.
		meetActionHandler = (MeetActionHandler) ControllerRegistry.getInstance()
				.getController(binder.getUserBinder().getId(), "ChatController");
		if (meetActionHandler != null) {
			binderSession = meetActionHandler.getSession();
		}

		fillColors = AppContext.getAppContext().getResources().getStringArray(ArrayRes.fill_colors);
		strokeColors = AppContext.getAppContext().getResources().getStringArray(ArrayRes.stroke_colors);

		// Restores the sign stage saved by onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
			AnnotationManager.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
		}

		// With a saved stage other than 0 and an entity, a posted task puts the sign screen back.
		// The entity must be a Page whose sign file exists. Stage 3 restores the panel and bottom
		// panel for the document's status, and stage 4 reopens the review.
		if (savedInstanceState != null && entity != null && AnnotationManager.getInstance().getSignStage() != 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Document2 document = ((Page)entity).getSignFile();
					if (document == null) {
						return;
					}

					pageController.setCurrentSignFile(document);
					pager.setCurrentEntity(entity);
					updatePageIndicator();
					actionPanel.enterSignMode();
					if (AnnotationManager.getInstance().getSignStage() == 3) {
						// Status 20 with this user as the current signer shows the actions as
						// canShowActionPanel allows.
						if (document.getStatus() == 20 && document.getCurrentSigner() != null
								&& document.getCurrentSigner().getMember().isMe()) {
							actionPanel.setActionsVisible(canShowActionPanel());
							updateMenuVisibility();
						}
						updateBottomPanelForStatus(document);
						showTitle(document.getName());
					} else if (AnnotationManager.getInstance().getSignStage() == 4){
						enterSignReview(pageController.getCurrentSignFile());
					}
				}
			});
		}

		pdfDocument = new PdfDocumentImpl(requireContext());

		// The view model is scoped to this fragment and made through the shared factory.
		ViewModelProvider.Factory factory = ViewModelFactory.getInstance();
		chatController = new ViewModelProvider(this, factory).get(ConversationMembersViewModel.class);
		chatController.setBinderId(binder.getBinderId());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is inflated only when showOptionsMenu is true. Content-library binders show the
		// sign item, hide more and set the menu label; other binders hide more when canRearrange
		// is false.
		super.onCreateOptionsMenu(menu, inflater);

		Log.d(TAG, "onCreateOptionsMenu: mShowOptionsMenu={}", showOptionsMenu);

		if (showOptionsMenu) {
			inflater.inflate(MenuRes.menu_page_view, menu);
			optionsMenuItem = menu.findItem(IdRes.menu_sign);
			infoMenuItem = menu.findItem(IdRes.menu_more);
			if (binder.isContentLibrary()) {
				optionsMenuItem.setVisible(true);
				infoMenuItem.setVisible(false);
				updateOptionsMenu(true);
			} else if (!canRearrange) {
				infoMenuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Teardown order: the presenter is disabled and cleaned before it is cleared, the record
		// service is unbound, both cameras stop, the sign session resets except for content
		// libraries, the exporter is released, and the monitor and panel listeners are dropped
		// before the superclass runs.
		if (pageController != null) {
			pageController.setEnabled(false);
			pageController.cleanup();
			pageController = null;
		}

		if (recordServiceBound) {
			getContext().unbindService(conn);
			recordServiceBound = false;
			recordService = null;
		}

		stopFloatingCamera();
		stopFullScreenCamera(false);

		if (binder != null && !binder.isContentLibrary()) {
			releaseSignSession();
		}

		PageExporter.getInstance().release();

		if (storageMonitor != null) {
			storageMonitor.setListener(null);
			storageMonitor = null;
		}

		if (actionPanel != null) {
			actionPanel.setOnActionPanelEventListener(null);
			actionPanel = null;
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Undoes what was set up with the view: the kill receiver, the popup, the presenter's view
		// and the page container's click listener.
		BroadcastManager.getInstance(getContext()).unregisterReceiver(killActivityReceiver);

		if (actionPopup != null && actionPopup.isShowing()) {
			actionPopup.dismiss();
		}

		if (pageController != null) {
			pageController.detachView();
		}

		pageContainer.setOnClickListener(null);

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handles three menu items: more, home and sign; anything else goes to the superclass.
		int itemId = item.getItemId();
		final Entity entity;
		if (itemId == IdRes.menu_more) {
			View anchor = getHostActivity().findViewById(IdRes.menu_more);
			// Outside stages 2 and 3 the more menu is built here; in those stages the sign-file
			// menu from showPopupMenu opens instead. The panel is disabled while the popup shows
			// and enabled again when it is dismissed.
			if (AnnotationManager.getInstance().getSignStage() != 3 &&
					AnnotationManager.getInstance().getSignStage() != 2) {
				setPanelEnabled(false);

				entity = getCurrentPage();
				if (entity == null) {
					return false;
				}
				final MenuPermissions pms = new MenuPermissions(binder, pageController.getAccessLevel());
				final PopupMenu popupMenu = new PopupMenu(getHostActivity(), anchor);
				final Menu pmMenu = popupMenu.getMenu();

				// A feed sequence marks chat mode, which removes many entries and adds done (17).
				boolean isChat = actionObjectId != -1L;
				boolean canCreateAction = !editMode && !isChat;
				Log.d(TAG, "onOptionsItemSelected: canCreateAction={}", canCreateAction);
				long firstSignTime = BinderUtil.getFirstSignTime(binderSession);

				boolean isSignEnabled = isSignSessionActive();
				if (entity instanceof Page) {
					Page page = (Page) entity;
					BinderFile binderFile = page.getBinderFile();
					pmMenu.add(0, -10, 0, StringRes.file_info);

					if (isSignEnabled && canSign() && isPageEditable(page)) {
						pmMenu.add(0, 22, 0, StringRes.create_sign);
					}

					if (isSignEnabled && SessionManager.getInstance().getOrgConfig().isExportSignEnabled()
							&& canSign() && !isChat && !editMode) {
						pmMenu.add(0, 16, 0, StringRes.note_auto_save_settings);
					}

					if (pms.canAddAnnotation() && !isChat) {
						pmMenu.add(0, 0, 0, StringRes.add_annotation);
					}

					if (PageUtils.hasText(page) && pms.canCopyText() && !editMode && !isChat) {
						pmMenu.add(0, 10, 0, StringRes.copy_link);
					}

					if (pms.canSaveToBinder() && !editMode && !isChat) {
						pmMenu.add(0, 15, 0, StringRes.move_to_folder);
					}

					if (pms.canPin() && isChat) {
						pmMenu.add(0, 11, 0, StringRes.sign);
					}

					if (pms.canDownload()) {
						pmMenu.add(0, 1, 0, StringRes.copy_to);
					}

					if (pms.canPin() && !isChat) {
						pmMenu.add(0, 11, 0, StringRes.sign);
					}

					if (PageUtils.isAnnotatable(page) && pms.canAnnotate() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 2, 0, StringRes.annotate);
					}

					if (PageUtils.supportsWhiteboard(page) && pms.canWhiteboard() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 13, 0, StringRes.share_file);
					}

					if (page.getFileType() == 60) {
						pmMenu.add(0, 21, 0, StringRes.transcript);
					}

					if (pms.canSendToChat() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 5, 0, StringRes.rename);
					}

					// The e-sign entry (18) outside chat and outside the transaction overview; its
					// label tells an existing signature file from a new one. In chat or overview
					// mode the chat variant below is used instead, and done is added unless the
					// screen came from the overview.
					if (pms.canESign() && !isChat && !fromTransactionOverview && !isWorkflowStepMock()) {
						pmMenu.add(0, 18, 0,
								!TextUtils.isEmpty(page.getBinderFile().getSignatureFileId()) ? getString(StringRes.esign_existing) : getString(StringRes.esign_new));
					}

					if (ItemUtils.canInvite(binderFile, firstSignTime) && ItemUtils.isSignSupported(binderFile) &&
							pms.canInviteSign() && !editMode && !isChat) {
						pmMenu.add(0, 4, 0, StringRes.delete);
					}

					if (actionObjectId != -1L || fromTransactionOverview) {
						if (pms.canESign()) {
							pmMenu.add(0, 18, 0, TextUtils.isEmpty(page.getBinderFile().getSignatureFileId()) ? getString(StringRes.esign_new_chat) : getString(StringRes.esign_existing_chat));
						}
						if (!fromTransactionOverview) {
							pmMenu.add(0, 17, 0, StringRes.done);
						}
					}
				} else if (entity instanceof BinderFile) {
					BinderFile binderFile = (BinderFile) entity;
					pmMenu.add(0, -10, 0, StringRes.file_info);

					if (pms.canSaveToBinder() && !editMode && !isChat) {
						pmMenu.add(0, 15, 0, StringRes.move_to_folder);
					}

					if (pms.canDownload()) {
						pmMenu.add(0, 1, 0, StringRes.copy_to);
					}

					if (pms.canPin()) {
						pmMenu.add(0, 11, 0, StringRes.sign);
					}

					if (pms.canAddAnnotation() && !isChat) {
						pmMenu.add(0, 0, 0, StringRes.add_annotation);
					}

					if (pms.canSendToChat() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 5, 0, StringRes.rename);
					}

					if (pms.canESign() && !isChat) {
						pmMenu.add(0, 18, 0,
								!TextUtils.isEmpty(binderFile.getSignatureFileId()) ? getString(StringRes.esign_existing) : getString(StringRes.esign_new));
					}

					if (ItemUtils.canInvite(binderFile, firstSignTime) && ItemUtils.isSignSupported(binderFile) &&
							pms.canInviteSign() && !editMode && !isChat) {
						pmMenu.add(0, 4, 0, StringRes.delete);
					}

					if (isChat) {
						if (pms.canESign()) {
							pmMenu.add(0, 18, 0, TextUtils.isEmpty(binderFile.getSignatureFileId()) ? getString(StringRes.esign_new_chat) : getString(StringRes.esign_existing_chat));

						}
						pmMenu.add(0, 17, 0, StringRes.done);
					}
				}

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Every id added above is dispatched by handleItemAction.
						handleItemAction(item.getItemId());
						return false;
					}
				});
				popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						setPanelEnabled(true);
					}
				});
				popupMenu.show();
			} else {
				actionPanel.dismissPopups();
				showPopupMenu(anchor, actionObjectId != -1L);
			}
			return true;
		} else if (itemId == android.R.id.home) {
			// With a sign file on screen the back arrow depends on the stage: 1 and 4 cancel the
			// sign, 2 asks through showActionPopup, 3 through showSignaturePopup, and any other
			// stage closes the screen as a header tap does.
			if (pageController.getCurrentSignFile() != null) {
				final int stage = AnnotationManager.getInstance().getSignStage();
				switch (stage) {
					case 1:
						cancelSign();
						break;
					case 4:
						cancelSign();
						break;
					case 2:
						showActionPopup();
						break;
					case 3:
						showSignaturePopup();
						break;
					default:
						onHeaderClicked(null);
						break;
				}
			} else {
				onHeaderClicked(null);
			}
		} else if (itemId == IdRes.menu_sign) {
			// Content libraries: with a sign file, the create-sign screen opens for the
			// destination binder and this screen closes. Without one, the presenter creates a sign
			// file from the item on screen, with the panel disabled meanwhile.
			if (binder.isContentLibrary()) {
				if (pageController.getCurrentSignFile() != null) {
					Intent intent = CreateSignActivity.createIntent(requireContext(), binder.getBinderId(),
							getContentLibraryDstBinderId(), pageController.getCurrentSignFile().getId(), getArguments());
					startActivity(intent);
					onHeaderClicked(null);
				} else {
					setPanelEnabled(false);
					BinderFile currSignFile = null;
					entity = getCurrentPage();
					if (entity instanceof Page) {
						currSignFile = ((Page) entity).getBinderFile();
					} else if (entity instanceof BinderFile) {
						currSignFile = (BinderFile) entity;
					}
					pageController.createSignFile(getContentLibraryDstBinderId(), getBinderFolder(), currSignFile);
				}
			} else {
				// Other binders act by stage: 2 finishes the selected element, 4 checks and then
				// signs, 1 opens create-sign, and any other stage does nothing.
				final int stage = AnnotationManager.getInstance().getSignStage();
				switch (stage) {
					case 2:
						doneSelectedElement(getHostActivity().findViewById(IdRes.menu_sign));
						break;
					case 4:
						checkThenSign(getHostActivity().findViewById(IdRes.menu_sign));
						break;
					case 1:
						openCreateSign();
						break;
					default:
						break;
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		actionPanel.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume...");

		actionPanel.onResume();

		// In stages 1 and 4 the tools stay hidden and the panel stays view-only when the screen
		// returns.
		if (AnnotationManager.getInstance().getSignStage() == 1 ||
			AnnotationManager.getInstance().getSignStage() == 4) {
			actionPanel.resetTools();
			actionPanel.hideTools();
			actionPanel.setViewOnly(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back to restore the sign screen.
		outState.putInt("signStage", AnnotationManager.getInstance().getSignStage());
	}

	@Override
	public void onSingleTapConfirmed(MotionEvent e) {
		super.onSingleTapConfirmed(e);
		// In stages 1 and 4 a tap does nothing more. Otherwise it closes the menus, hides the
		// loading view and toggles the panel.
		if (AnnotationManager.getInstance().getSignStage() == 1 ||
				AnnotationManager.getInstance().getSignStage() == 4) {
			if (!getPrimaryFragment2().isEditing()) {
				getChildFragmentManager();
			}
			return;
		}
		onPageTapped();
		if (loadingView.getVisibility() == View.VISIBLE) {
			hideLoadingView();
		}
		if (actionPanel != null) {
			actionPanel.toggleVisibility();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Observers are removed first so that each start adds exactly one pair; observing with new
		// observers on every start would otherwise stack them.
		chatController.getProgressState().removeObservers(this);
		chatController.getMembers().removeObservers(this);

		chatController.getProgressState().observe(this, new Observer<Resource<Boolean>>() {
			@Override
			public void onChanged(Resource<Boolean> booleanResource) {
				Resource.Status status = booleanResource.getStatus();
				// A request shows progress, completion hides it, and failure hides it and shows an
				// error dialog.
				if (status == Resource.Status.REQUESTING) {
					showProgress();
				} else if (status == Resource.Status.COMPLETED) {
					hideProgress();
				} else if (status == Resource.Status.FAILED) {
					hideProgress();
					AndroidUtils.showErrorDialog(getHostActivity(), null);
				}
			}
		});

		chatController.getMembers().observe(this, new Observer<List<BinderMember>>() {
			@Override
			public void onChanged(List<BinderMember> members) {
				// The mention popup refreshes only when its current user is among the new members.
				if (mentionPopup != null) {
					User currentUser = mentionPopup.getCurrentUser();
					if (currentUser != null) {
						boolean contains = BinderUtil.containsUser(members, currentUser);
						if (contains) {
							mentionPopup.refresh();
						}
					}
				}
			}
		});
	}


    // ---- members from PageViewFragment2.8.java ----








    private SignFieldView signFieldView;
    private SignFieldView nextSignFieldView;

    /**
     * The not-allowed dialog built in showEmpty.
     */
    private DialogFragmentBase unableToEditDialog;
    /**
     * -1 means no workflow step position was passed.
     */
    // a loading view


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds the view side first: page container, loading view, signers' bar, presenter
        // binding and action panel. It then reads the launch arguments that set the modes, and
        // finally sets the toolbar as the support action bar.
        super.onViewCreated(view, savedInstanceState);
        pageContainer = view.findViewById(Ids.page_container);

        loadingView = view.findViewById(Ids.loading_view);

        dragContainer = (LinearLayout) view.findViewById(Ids.drag_container);
        dragContainer.setOnDragListener(this);
        annotationContainer = view.findViewById(Ids.annotation_container);

        pageRecyclerView = view.findViewById(Ids.page_thumbnails);
        LinearLayoutManager layoutManager = new LinearLayoutManager(AppContext.getContext());
        // Thumbnails scroll horizontally, with no item animations.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        pageRecyclerView.setLayoutManager(layoutManager);
        pageRecyclerView.setItemAnimator(null);
        eventHandler = new ThumbnailAdapter();
        eventHandler.setSelectionListener(this);
        // the signers' bar under the pages: the split pieces name it eventHandler and signatureHelper
        signatureHelper = eventHandler;
        Room room = getCurrentBinder();
        // Workflow rooms give the bar their name format and the last workflow's roles.
        if (room != null && room.isWorkflow()) {
            eventHandler.setNameFormat(room.getNameFormat());
            eventHandler.setSubItems(room.getLastWorkflow() != null ? room.getLastWorkflow().getRoles() : null);
        }

        pageRecyclerView.setAdapter(eventHandler);

        // Initialize page controller
        initPageController(view);

        // Action panel for files/pages
        ViewStub formViewStub = (ViewStub) view.findViewById(Ids.action_panel_stub);
        // The panel comes from a ViewStub, so its layout is inflated only here.
        formViewStub.setLayoutResource(Layouts.page_detail_action_panel);
        View viroot = formViewStub.inflate();
        actionPanel = (PageDetailActionPanel) viroot.findViewById(Ids.action_panel);
        actionPanel.setOnActionPanelEventListener(this);
        actionPanel.setEditEnabled(canEditPage()&&!signatureMode, false);
        actionPanel.setCommentEnabled(canAddComment());
        actionPanel.setMoreEnabled(canShowMore());

        actionPanel.setCallback(this);
        // Default sizes and preset colour indexes for the pen, highlighter and arrow.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationManager.PRESET_COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationManager.PRESET_COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationManager.PRESET_COLORS[6]);
        actionPanel.setOnRecordStatusListener(this);
        applyAnnotationConfig();
        actionPanel.setVideoClipEnabled(clipEnabled);

        if (binderSession != null) {
            actionPanel.setAnnotationMode(binderSession.getMode());
        }

        bottomPanel = view.findViewById(Ids.bottom_panel);

        actionButton = (Button) view.findViewById(Ids.action_button);
        mandatoryReadHint = view.findViewById(Ids.mandatory_read_hint);

        this.actionButton.setOnClickListener(this);

        if (getArguments().containsKey("workflow_step_position")) {
            pageIndex = getArguments().getInt("workflow_step_position", -1);//默认为-1
        }

        if (getArguments() != null) {
            pendingIndex = getArguments().getInt("workflow_preview_type", 102);
        }

        canDoPositionComments = getArguments().getBoolean("extra_can_do_position_comments", false);
        editMode = getArguments().getBoolean("extra_is_view_only", false);
        canRearrange = getArguments().getBoolean("extra_is_show_more_button", true);
        actionObjectId = getArguments().getLong("file_page_feed_sequence", -1L);
        showOptionsMenu = getArguments().getBoolean("show_options_menu", true);
        mandatoryReadVisible = getArguments().getBoolean("extra_is_transaction_tc", false);
        // The panel is view-only with mandatory read, or in editMode before the page is loaded.
        actionPanel.setViewOnly((mandatoryReadVisible || (editMode && !pageLoaded)));

        fromTransactionOverview = getArguments().getBoolean("extra_is_from_transaction_overview", false);

        Log.i(TAG, "onCreate: isViewOnly={} mTransactionTC={}", editMode, mandatoryReadVisible);

        super.getCurrentPosition();

        //permission
        if (pageController != null) {
            // The presenter gets the palettes and this view; initPageController already attached
            // the view earlier in this method.
            pageController.handlePermissions(fillColors, strokeColors);
            pageController.attachView(this);
        }
        // A leftover action sheet from an earlier screen is dismissed.
        Fragment actionSheetFragment = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheetFragment instanceof com.belrazo.binder.ui.widget.ActionSheet) {
            ((com.belrazo.binder.ui.widget.ActionSheet) actionSheetFragment).dismissSheet();
        }

        // When the page of viewpager is changed, update the page index while new page is selected.
        pagerAdapter.setOnPageChangedListener(new PageGroupAdapter.Listener() {
            // Each pager change refreshes the mode-specific hints, the indicator and the primary
            // page.
            @Override
            public void onPagerChanged() {
                updateAccordingToSignStatus();
                updatePageIndicator();
                refreshPrimaryPage();
            }
        });

        FragmentActivity fragmentActivity = getActivity();
        Toolbar mainToolBar = actionPanel.getToolbar();
        if (fragmentActivity != null && fragmentActivity instanceof AppCompatActivity) {
            AppCompatActivity cmpAppcompatActivity = (AppCompatActivity) fragmentActivity;
            // The panel's toolbar becomes the activity's action bar, with a blank title until the
            // item's title arrives.
            cmpAppcompatActivity.setSupportActionBar(mainToolBar);

            actionBar = cmpAppcompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                showTitle(" ");
            }
            setHasOptionsMenu(true);
        }

        // The toolbar's second child, when it is a TextView, is treated as the title: it gets a
        // middle ellipsis, and a tap opens the file info.
        View view1 = mainToolBar.getChildAt(1);
        if (view1 instanceof TextView) {
            ((TextView) view1).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCurrentFileInfo();
                }
            });
            view1.setContentDescription("title");
        }

    }

    @Override
    public void showAnnotationEdit(Page page, String commentId, String oldText, String newText) {
        // A chat controller with a listener receives the edit as an EditEvent. Otherwise the
        // shared PageExporter is reset for the page and its menu shows, with export on when the
        // page has annotations.
        if (pageController != null) {
            MeetActionHandler mgr = (MeetActionHandler) UserManager.getInstance().getController(page.getBinderId(), "ChatController");
            if (mgr != null && mgr.getEventListener() != null) {
                mgr.getEventListener().onEvent(null, new EditEvent(commentId, newText));
            } else {
                PageExporter.getInstance().release();
                PageExporter.getInstance().setFileManager((FileManager) pageController);
                PageExporter.getInstance().setActivity(getActivity());
                PageExporter.getInstance().setItem(page);
                boolean isExport = ((FileManager) pageController).getAnnotations(page).size()>0?true:false;
                PageExporter.getInstance().showMenu(true, isExport, commentId, 1);
            }
        }
    }

    @Override
    public void showEmpty() {
        // Not-allowed-to-edit notice, non-cancelable, under its own tag.
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        builder.setTitle(AppContext.getString(Strings.not_allowed_to_edit));
        builder.setMessageRes(Strings.visit_desktop);
        builder.setPositiveButton(AppContext.getString(Strings.ok).toUpperCase(), this);
        builder.setListener(this);
        builder.setCancelable(false);
        unableToEditDialog = builder.build();
        super.showDialog(unableToEditDialog, "unable_to_edit_alert_dlg");
    }

    @Override
    public void onPrevPage() {
        // Stops both cameras.
        Log.i(TAG, "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    @Override
    public void showFileDetail(BinderFile binderFile, String binderFileURL, String pdfPassword) {
        // A PDF link is opened with the password as a test. Result 0 closes the test document and
        // opens the viewer; any other result moves to the file in the pager. An empty link does
        // nothing.
        Log.v(TAG, "validatePdfPwd(), path = {}", binderFileURL);
        if (!TextUtils.isEmpty(binderFileURL)) {
            int ret = pdfDocument.open(binderFileURL, pdfPassword);
            Log.v(TAG, "validatePdfPwd(), ret = {}", ret);
            if (ret == 0) {
                pdfDocument.close();
                loadFile(binderFile, binderFileURL, pdfPassword);
            } else {
                showFile(binderFile);
            }
        }
    }


    @Override
    public void onPageItemClick(View view, int position) {
        // The position is used as the camera id for the full-screen camera, after the floating one
        // stops.
        stopFloatingCamera();
        startFullScreenCamera(position);
    }

    @Override
    public void onNextPage() {
        // Offline nothing happens. Otherwise the signature-and-initials screen opens in
        // MXSignActivity for the current document, and this screen closes.
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setObjectId(pageController.getCurrentDocument().getObjectId());
        binderFileVO.setItemId(pageController.getCurrentDocument().getId());

        Bundle extras = new Bundle();
        extras.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        extras.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        extras.putBoolean("key_anonymous_sign", binder.isAnonymousSign());

        extras.putLong("file_page_feed_sequence", actionObjectId);
        ActivityNavigator.startFragmentActivity(AppContext.getContext(), MXSignActivity.class,
                SIGNATURE_INITIALS_FRAGMENT, extras);
        getActivity().finish();
    }

    public boolean switchToAnnotationTray2(boolean fromUI) {
        // Expands the tool panel. With fromUI false it acts only while the tool panel is visible.
        // With no primary page, the call is posted again with true; true is returned either way
        // once the call is allowed.
        Log.d(TAG, "switchToAnnotationTray(), force={}", fromUI);
        if (actionPanel == null) {
            return false;
        }
        if (!fromUI && !actionPanel.isToolPanelVisible()) {
            return false;
        }
        if (getPrimaryFragment2() != null) {
            ((PagePane) pagerAdapter.getPrimaryItem()).clearSelection();
            actionPanel.refreshToolSelection();
            actionPanel.expandToolPanel();
        } else {
            Log.i(TAG, "Primary item is null");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchToAnnotationTray2(true);
                }
            });
        }
        return true;
    }

    @Override
    public void onSelected(SigningRequest signingRequest, int position, boolean showCancel) {
        // Picking a signer while editing with showCancel saves first and builds the bar after the
        // save; a failed save leaves the bar as it is. Position 0 builds after 50 ms, other
        // positions at once.
        if (getPrimaryFragment2() != null) {
            if (getPrimaryFragment2().isEditing() && showCancel) {
                getPrimaryFragment2().saveChanges(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        buildSignatureBar(signingRequest, position);
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                });
                return;
            }

            if (position == 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buildSignatureBar(signingRequest, position);
                    }
                }, 50L);
            } else {
                buildSignatureBar(signingRequest, position);
            }
        }
    }


    @Override
    public void showDocumentTitle(Document2 doc2, String title) {
        // Drops the edit and opens ESignActivity with type 4 for the current document.
        getPrimaryFragment2().cancelEdit();

        startActivity(ESignActivity.createIntent(requireContext(), binder.getObjectId(), pageController.getCurrentDocument(), 4));
    }

    /** The signature/initials screen builds with its own part: looked up by name. */
    private static final String SIGNATURE_INITIALS_FRAGMENT = "com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment";

    public void refreshCurrentPage() {
        // Selects again the element for the primary page's id; an id the presenter does not know
        // does nothing.
        PagePane primaryItem = getPrimaryFragment2();
        if (primaryItem != null) {
            String pageId = primaryItem.getPageId();
            SignatureElement signatureElement = pageController.findPage(pageId);
            if (signatureElement == null) {
                return;
            }
            selectPage(signatureElement);
        }
    }

    @Override
    public void onCancelClicked() {
        // During a live meet with active audio only a message shows. Otherwise permissions are
        // asked for with code 20190, and the clip action panel opens once they are granted.
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.getInstance().hasAudioActive()) {
                MXAlertDialog.showMessage(AppContext.getContext(),
                        AppContext.getString(Strings.clip_unmute_info),
                        null);
                return;
            }
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermissions(activity
                , 20190
                , new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        Log.d(TAG, "onClipClick, all permissions already granted, prepare clip...");
                        actionPanel.showClipActionPanel(false);
                    }
                });
    }

    @Override
    public boolean isSelectionMode() {

        // True for a Page whose type is not 1; files and empty slots are false.
        final Item currentPage = getCurrentPage();
        boolean selecting = false;
        if (currentPage instanceof Page) {
            int pageType = ((Page) currentPage).getPageType();
            selecting = (pageType != 1);
        }
        return selecting;
    }

    @Override
    public boolean canNavigate() {
        // Handles the back press. The first call after consumeBackPress returns false, once. With
        // mandatory read a confirm dialog shows; otherwise a single cannot-go-back dialog shows
        // until it is dismissed. All of those cases return true.
        if (consumeBackPress) {
            consumeBackPress = false;
            return false;
        }
        if (mandatoryReadVisible) {
            if (binder != null && binder.isConversation()) {
                showDeleteDialog();
            } else {
                showDeleteConfirm(getString(Strings.confirm_abort_transaction));
            }
        } else if (alertDialog == null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
            builder.setMessage(getString(Strings.title_cannot_back));
            builder.setNegativeButton(getString(Strings.dismiss), (dialog, which) -> PageViewFragment2.this.onDismissChoice(dialog, which));
            alertDialog = builder.create();
            alertDialog.show();
        }
        return true;
    }

    @Override
    public void showAnnotationText(Page page, String commentId) {
        if (pageController != null) {
            pageController.setAnnotationVisible(page, commentId, true);
        }
    }

    @Override
    public void showAnnotationDetail(Page page) {
        // Shows a please-wait dialog under "rotate_page_dlg"; its positive action rotates the page
        // in onDialogAction.
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        builder.setTitle(AppContext.getString(Strings.partner_view));
        builder.setPositiveButton(AppContext.getString(android.R.string.ok), this);
        builder.setMessage(AppContext.getString(Strings.please_wait));
        Bundle extras = new Bundle();
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());
        extras.putParcelable("entity", Parcels.wrap(binderPageVO));

        builder.setExtras(extras);
        DialogFragmentBase dialog = builder.build();
        super.showDialog(dialog, "rotate_page_dlg");
    }

    @Override
    public void showDocumentDetail(Document2 doc2) {
        // Refreshes the title, bottom panel and hints for the document while the panel exists.
        if (actionPanel != null) {
            showTitle(doc2.getName());
            updateBottomPanelForStatus(doc2);
            updateAccordingToSignStatus();
        }
    }

    @Override
    public void showFileMenu(UserBinder userBinder) {
        // Adds the signed binder to chat and confirms with a toast.
        postSignedEventToChat(userBinder, true);
        ActivityNavigator.showToast(AppContext.getContext(), Strings.request_completed);
    }

    protected void updateOptionsMenu(boolean enabled) {
        // Preview binders get an Actions button in the options item, which runs
        // onOptionsItemSelected. Other binders label the item by tool state: 2 gets Cancel, 1 and
        // 4 get Done, coloured as enabled or disabled.
        if (binder.isPreview()) {
            if (actionPanel != null) {
                actionPanel.showIdlePanels();
            }
            if (infoMenuItem != null) {
                infoMenuItem.setVisible(false);
            }
            if (optionsMenuItem != null) {
                optionsMenuItem.setVisible(true);

                Context context = requireContext();
                MenuButton menuButton = new MenuButton(context);
                menuButton.setText(getString(Strings.actions));
                menuButton.setOnClickListener(view -> PageViewFragment2.this.onMenuClicked(view));
                menuButton.setEnabled(enabled);
                optionsMenuItem.setActionView(menuButton);
            }
            return;
        }
        int state = AnnotationManager.getInstance().getToolState();
        switch (state) {
            case 2: {
                if (infoMenuItem != null) {
                    infoMenuItem.setVisible(false);
                }
                if (optionsMenuItem != null) {
                    optionsMenuItem.setVisible(true);
                }
                optionsMenuItem.setEnabled(enabled);
                String text = AppContext.getString(Strings.cancel);
                SpannableString s = new SpannableString(text);
                int unselectedTextColor = enabled ? MaterialColors.getColor(requireContext(), Attrs.enabled_text_color, 0) :
                        MaterialColors.getColor(requireContext(), Attrs.disabled_text_color, 0);
                s.setSpan(new ForegroundColorSpan(unselectedTextColor), 0, s.length(), 0);
                optionsMenuItem.setTitle(s);
                break;
            }
            case 1:
            case 4: {
                if (infoMenuItem != null) {
                    infoMenuItem.setVisible(false);
                }
                if (optionsMenuItem != null) {
                    optionsMenuItem.setVisible(true);
                }
                String text = AppContext.getString(Strings.done);
                SpannableString s = new SpannableString(text);
                int unselectedTextColor = enabled ? MaterialColors.getColor(requireContext(), Attrs.enabled_text_color, 0) :
                        MaterialColors.getColor(requireContext(), Attrs.disabled_text_color, 0);
                s.setSpan(new ForegroundColorSpan(unselectedTextColor), 0, s.length(), 0);
                if (optionsMenuItem != null) {
                    optionsMenuItem.setTitle(s);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void saveTouchPosition(float x, float y) {
        // Needs the tag Bundle that showCommentInput set; the new position replaces the one stored
        // there.
        if (mentionTextView != null) {
            Bundle arguments = (Bundle) mentionTextView.getTag();
            arguments.putFloat("x", x);
            arguments.putFloat("y", y);
            mentionTextView.setTag(arguments);
        }
    }

    @Override
    public void clearList() {
        Log.d(TAG, "showInvalidRequestDialog: ");
        AndroidUtils.showMessageDialog(requireContext(), null);
    }

    @Override
    public void onSignatureSaved(String url) {
        Log.i(TAG, "onPlayAudio(), url={}", url);
        // Opens the URL when it is not empty.
        if (!TextUtils.isEmpty(url)) {
            ActivityNavigator.openUri(AppContext.getContext(), Uri.parse(url));
        }
    }


    // ---- members from PageViewFragment2.9.java ----


    private final Handler handler = new Handler();


    private View overlayView;

    private View anchorView;


    protected void updateButtons(final Item item) {
        // Sets the panel's buttons for an item. Cover pages become view-only; mock workflow steps
        // and binders with a call return early, and social-type binders hide the sign button. A
        // null item disables the pointer, close and rec buttons.
        if (actionPanel == null) {
            return;
        }

        boolean isCoverPage = !TextUtils.isEmpty(binder.getCoverPath());
        if (isCoverPage) {
            actionPanel.hideClipFlipper();
            actionPanel.setViewOnly(true);
            return;
        }
        if (isWorkflowStepMock()) {
            actionPanel.hideClipFlipper();
            return;
        }
        if (binder.hasMxCall()) {
            actionPanel.setAnnotationButtonVisible(false);
            actionPanel.setCloseButtonEnabled(false);
            actionPanel.setPageRecButtonEnabled(false);
            actionPanel.updateLaserPointer(false, false);
            actionPanel.setSignButtonVisible(false);
            return;
        }
        if (binder.getSocialType() != 0) {
            actionPanel.setSignButtonHidden(true);
        }
        DocumentInfo docSigner = null;
        if (pageController != null) {
            docSigner = pageController.getDocumentInfo();
        }

        boolean isReadOnly = isBinderReadOnly();
        if (item == null) {
            actionPanel.updateLaserPointer(false, false);
            actionPanel.setCloseButtonEnabled(false);
            actionPanel.setPageRecButtonEnabled(false);
            return;
        }

        if (pageController != null) {
            pageController.scrollToPage(getActiveEntity());
        }
        // With a sign document, mode 3 disables nearly everything and returns, and mode 2 toggles
        // the panel and hides the clip flipper. Without one, outside mode 3, the sign button
        // follows read-only and canOpenCamera.
        if ((item instanceof Document2) || pageController.getCurrentDocument() != null) {
            if (AnnotationManager.getInstance().getMode() == 3) {
                actionPanel.updateLaserPointer(false, false);
                actionPanel.setCloseButtonEnabled(FeatureFlags.get().isEnabled(FeatureFlags2.enable_rearrange_comment)
                        && canSign());
                actionPanel.setPageRecButtonEnabled(false);
                actionPanel.setSignButtonVisible(false);
                actionPanel.setAnnotationButtonVisible(false);
                actionPanel.toggleActionPanel();
                return;
            } else if (AnnotationManager.getInstance().getMode() == 2) {
                actionPanel.toggleActionPanel();
                actionPanel.hideClipFlipper();
            }
        } else if (AnnotationManager.getInstance().getMode() != 3) {
            actionPanel.setSignButtonVisible(isReadOnly && canOpenCamera());
        }

        // Preview-only files disable the close button; other items follow canSign.
        if ((item instanceof BinderFile) && ((BinderFile) item).isPreviewOnly()) {
            actionPanel.setCloseButtonEnabled(false);
        } else {
            actionPanel.setCloseButtonEnabled(canSign());
        }

        boolean isPreviewable = false;
        boolean isFileBacked = false;
        boolean isUrl = false;
        boolean docSignable = false;
        // A Page of type 20 uses canSignDocument and other pages use canEditPages; with document
        // info, both also need the page to be previewable and allowed.
        if (item instanceof Page) {
            Page page = (Page) item;
            docSignable = (page.getPageType() == 20)
                    ? canSignDocument() : canEditPages();
            if (docSigner != null) {
                isPreviewable = PageUtils.isPreviewable(page) && docSigner.isAllowed();
                docSignable = isPreviewable && docSignable;
            }
            isFileBacked = PageUtils.isFileBacked(page);
            isUrl = PageUtils.isUrl(page);
        }

        // The laser pointer also needs the annotations to be visible.
        actionPanel.updateLaserPointer(docSignable && !annotationHidden, isReadOnly && isFileBacked);
        actionPanel.setAnnotationButtonVisible(isReadOnly && isUrl);

        // The rec button follows canShowRearrange unless the panel forces it; below, unlocked
        // annotations disable it again.
        if (!actionPanel.isPageRecButtonForced()) {
            actionPanel.setPageRecButtonEnabled(canShowRearrange());
        }

        // Pages that are not previewable yet collapse the panel when it is open
        if (item instanceof Page && !PageUtils.isPreviewable((Page) item)) {
            if (isOpened()) {
                actionPanel.collapsePanel();
            }
        }
        if (item instanceof Page) {
            if (!pageController.isAnnotationLocked((Page) item)) {
                actionPanel.setPageRecButtonEnabled(false);
            }
        } else if (item instanceof BinderFile) {
            if (!pageController.isAnnotationLocked(((BinderFile) item).getPage())) {
                actionPanel.setPageRecButtonEnabled(false);
            }

            // Files keep the close button off unless enable_comment_on_non_preview_file is set.
            if (!FeatureFlags.get().isEnabled(FeatureFlags2.enable_comment_on_non_preview_file)) {
                actionPanel.setCloseButtonEnabled(false);
                Log.w(TAG, "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }

        // Outside modes 1, 2 and 4 the panel expands in editMode and toggles otherwise.
        if (AnnotationManager.getInstance().getMode() != 2
                && AnnotationManager.getInstance().getMode() != 4
                && AnnotationManager.getInstance().getMode() != 1) {
            if (editMode) {
                actionPanel.expandActionPanel();
            } else {
                actionPanel.toggleActionPanel();
            }
        }
    }


    public void showActionPopup() {
        // Binders that are not live chat confirm with a dialog whose positive button refreshes the
        // presenter's view, leaves the screen and ends full screen. Live chat shows the popup at
        // the bottom of the popup anchor.
        if (!binder.isLiveChat()) {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(Strings.action_dialog_title)
                    .setMessage(Strings.action_dialog_message)
                    .setCancelable(false)
                    .setNegativeButton(Strings.action_dialog_negative, null)
                    .setPositiveButton(Strings.action_dialog_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pageController.refreshView();
                                    onBackClicked(null);
                                    setFullscreen(false);
                                }
                            }).show();
            return;
        }

        actionPopup = AndroidUtils.showPopupMenu(getHostActivity(), this);
        if (actionPopup != null) {
            actionPopup.showAtLocation(rootView.<View>findViewById(Ids.popup_anchor), Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onFolderSelected(BinderFile folderObject) {
        // Both the fragment and the presenter are told about the folder.
        PageFragment fragment = getPrimaryFragment2();
        if (fragment != null) {
            fragment.onFolderSelected(folderObject);
        }

        if (pageController != null) {
            pageController.onFileClosed(folderObject);
        }
    }

    @Override
    public void setDocumentSelected(Document2 docObject, boolean isNew) {
        // Hides the signers' bar and the context menu, and stops the page taking input, before the
        // branch below.
        if (dragContainer != null) {
            dragContainer.setVisibility(View.GONE);
        }
        hideSelectContextMenu2();
        PagePane fragment = getPrimaryFragment2();
        if (fragment == null) {
            Log.w(TAG, "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            fragment.setInteractive(false);
        }

        // There are three outcomes. A social-type binder posts bus event 217 and goes back. A
        // binder with status true sends the co-browse broadcast through the local broadcast manager and goes back.
        // Otherwise the document is opened and the pager adapter is reattached.
        if (binder.getSocialType() != 0) {
            BusEvent event = new BusEvent(217);
            EventBus.getDefault().post(event);
            onBackClicked(null);
        } else {
            if (binder.isLiveChat()) {
                Intent intent = new Intent(CoBrowseTabListener.BROADCAST_ACTION);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                onBackClicked(null);
            } else {
                BinderNavigator.openDocument(getContext(), binder, docObject, false);
                handler.post(this::setPagerAdapter);
            }
        }
    }

    public void doneSelectedElement(final View view) {
        // Offline nothing happens. An uploading page first finishes its selection behind a
        // progress indicator. Then, or at once, the signature is confirmed as a sign for others
        // (sign false), which submits after a confirm dialog.
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }

        PagePane fragment = getPrimaryFragment2();
        if (fragment.isUploading()) {
            showProgress();
            fragment.finishSelection(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    hideProgress2();
                    onSignConfirmAction(view, false, false, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    hideProgress2();
                    close();
                }
            });
        } else {
            onSignConfirmAction(view, false, false, null);
        }
    }

    @Override
    public void showPageOptions(final Item item) {

        // Acts only with mandatory read, or when the item is the very object that is the current
        // document; the confirm posts event 222 and closes the screen.
        final Document2 curDoc = pageController.getCurrentDocument();
        if (!mandatoryReadVisible && (curDoc == null || curDoc != item)) {
            return;
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(Strings.page_options_title)
                .setMessage(Strings.page_options_message)
                .setCancelable(false).setPositiveButton(Strings.page_options_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new BusEvent(222));
                        getHostActivity().finish();
                    }
                }).show();
    }

    @Override
    public void showFiles(List<BinderFile> files) {
        // Flattens every file's items into the pager and starts at the first one.
        Log.d(TAG, "showFile, count={}", files.size());

        List<Item> itemList = new ArrayList<>();
        for (BinderFile file : files) {
            itemList.addAll(file.getItems());
        }
        pager.clear();
        pagerAdapter.setItems(itemList);
        setCurrentPosition(0);
        onPageIndexChanged(0);

        if (isClipMode()) {
            actionPanel.notifyClipFileOpened();
        }
    }

    @Override
    public boolean isDrawing() {
        // Drawing means the page on screen is a web root.
        return PageUtils.isWebRoot(getCurrentPage());
    }

    public void updatePage(final Page pageObject) {
        if (pageController == null || pageObject == null) {
            return;
        }

        pageController.addAnnotation(pageObject);
    }

    @Override
    public void resetView() {
        updateButtons(getCurrentPage());

        refreshPrimaryPage();
    }

    @Override
    public void onZoomOut() {
        // Moves forward one page after telling the page; on the last page it only logs.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryFragment2().onNextPage();
            pager.setCurrentItem(pager.getCurrentItem() + 1);

        } else {
            Log.e(TAG, "onNextPage: No next page available");
        }
    }

    private boolean isWorkflowStepMock() {
        // Needs non-null arguments.
        Bundle args = getArguments();
        return args.getBoolean("workflow_step_object_mock", false);
    }

    private void setPagerAdapter() {
        pager.setAdapter(pagerAdapter);
    }

    private static void checkPermissions() {
        // Repeats the network check from the app context; performSignAction posts it when offline.
        Context context = AppContext.getContext();
        AndroidUtils.checkNetworkAndConnection(context);
    }

    private static void runOnConfirm(Runnable r, DialogInterface dialog, int which) {
        r.run();
    }

    private void finishActivity(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        leavePage();
    }

    private void onMenuClicked(View view) {
        onOptionsItemSelected(optionsMenuItem);
    }

    private boolean canSign() {
        // Signing only needs a binder without a channel type.
        return (!BinderUtil.hasChannelType(binder));
    }

    private void setPagerTopMargin() {
        // Needs LinearLayout params; the margin is written into the existing params object.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(Dimens.pager_top_margin);
    }

    @Override
    public void showMembers(List<BinderMember> members) {
        MemberListUpdater.reloadMembers(mentionAdapter, members);
    }

    @Override
    public void showWarning(int warningCode, String info) {
    }

    @Override
    public void onFinish() {
        // a recording is stopped; annotating entered from Annotate has none
        if (storageMonitor != null) {
            storageMonitor.stop();
        }
    }

    @Override
    public void onFooterClicked(View view) {
        AnnotationFlow annotationFlow = AnnotationFlow.getInstance();
        annotationFlow.onFooterTapped();
    }

    public String getSignerDisplayName() {
        return BinderUtil.getBinderDisplayTitle(binder.getUserBinder());
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
    }

    @Override
    public void updateSigner() {
        // Posted. The title becomes the signee's plain name, or the signer name when that is
        // empty, and then the indicator and the page's signer refresh.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null) {
                    Log.w(TAG, "updateSigner: activity destoryed!");
                    return;
                }

                String signeeName = UserNameUtil.getPlainName(AnnotationManager.getInstance().getSignee().getMember());
                if (TextUtils.isEmpty(signeeName)) {
                    signeeName = AnnotationManager.getInstance().getSignerName();
                }
                Log.i(TAG, "signeeName==" + signeeName);
                showTitle(signeeName);
                updatePageIndicator();
                getPrimaryFragment2().refreshSigner();
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return Layouts.fragment_page_view;
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Opens FileSelectFragment with the given bundle.
        ActivityNavigator.startFragment(getHostActivity(), BinderNavigator.getFragmentKey(8), FileSelectFragment.class.getName(), bundle, FileSelectFragment.class.getSimpleName());
    }

    @Override
    public void onLoadMore2() {

    }

    @Override
    public void onVisibilityChanged(boolean show) {

    }

    @Override
    public void onItemSelected(DialogFragmentBase dialog) {

    }

    @Override
    public void showFileInfo(UserBinder file) {
        ActivityNavigator.showMessageRes(AppContext.getContext(), Strings.file_info_message);
    }

    @Override
    public void showToast(int warningCode, String info) {
        ActivityNavigator.showMessageRes(AppContext.getContext(), Strings.show_toast_message);
    }

    @Override
    public void onLoadMore() {
        // Leaves the screen.
        onBackClicked(null);
    }

    @Override
    public void onNavigateClicked(View view) {

    }

    @Override
    public void onToggled(boolean on) {

    }

    @Override
    public void onSelectionChanged(boolean selected) {

    }

    @Override
    public void dismissDialog() {
        // Restores the item's title.
        updateTitleForItem(getCurrentPage());
    }

    @Override
    public void onClearRequested() {
        actionPanel.lockTools();
    }

    @Override
    public boolean onTextEntered(String text) {
        // The text is passed to the presenter's isPageSaved.
        return pageController.isPageSaved(text);
    }

    @Override
    public void showFileOptions(BinderFile file) {
        super.showProgress();
    }

    public void setPageId(long pageId) {
        // Sets the feed sequence that marks chat mode and that menu id 17 uses.
        actionObjectId = pageId;
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    public void onToolbarRefresh() {
        actionPanel.hideActionPanel();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void onDrawClicked(View view) {

    }

    @Override
    public void refreshList() {
        ActivityNavigator.showMessageDialog(getHostActivity(), Strings.refresh_list_message);
    }

    protected boolean hasSignatureManager() {
        // True only with a monitor that reports ready.
        return storageMonitor != null && storageMonitor.isReady();
    }

    @Override
    public void onSignersUpdated(List<Element2> elements) {

    }

    @Override
    public void onStartDrawing() {
        pageController.clearSelection();
    }

    @Override
    public void onFitPage() {
        actionPanel.unlockTools();

    }

    @Override
    public void close() {
        // Shows the error toast only; the screen stays open.
        Toast.makeText(getContext(), Strings.error_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(int warningCode, String info) {

    }

    @Override
    public int getBrandingColor() {
        return MaterialColors.getColor(requireContext(), Attrs.branding_color, 0);
    }

    @Override
    public String getInitialsPath() {
        // Returns the presenter's title.
        return pageController.getTitle();
    }

    @Override
    public String getSignaturePath() {
        // Returns the presenter's owner name.
        return pageController.getOwnerName();
    }

    @Override
    public void onHighlightClicked(View view) {
        AnnotationFlow annotationFlow = AnnotationFlow.getInstance();
        annotationFlow.onHighlightTapped();
    }

    @Override
    public void onSaveClicked(View view) {
        // What was drawn or added on the page and not saved yet is saved with the page's elements.
        PageFragment page = getPrimaryFragment2();
        // Errors go to showError; a page with nothing unsaved is left as it is.
        if (page != null && page.hasUnsavedChanges()) {
            page.saveChanges(new ResultCallback<Void>() {
                @Override
                public void onError3(int errorCode, String message) {
                    showError(errorCode, message);
                }
            });
        }
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        // The snackbar is anchored on anchorView.
        SnackbarUtils.showSnackbarRes(anchorView, enabled ? Strings.save_enabled_message : Strings.save_disabled_message, 0);
    }

    @Override
    public void highlightPage(Item docObject) {
        applyItemToController(docObject);
    }

    @Override
    public void onToolSelected(int tool) {
        PageFragment listener = getPrimaryFragment2();
        listener.selectTool(tool);
    }

    @Override
    public void showDocumentOptions(final Document2 doc) {
        // The only button leaves the page without its changes.
        new MaterialAlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setTitle(Strings.document_options_title)
                .setMessage(Strings.document_options_message)
                .setPositiveButton(Strings.document_options_confirm, (dialog, which) -> onCancelClicked(dialog, which)).show();
    }

    @Override
    public void showInfo(int warningCode, String info) {

    }

    @Override
    public void onUndoClicked(View view) {

    }

    @Override
    public void showSignees(List<BinderUser> signees) {
        // Reloads the mention adapter with the signees.
        MemberListUpdater.reloadBots(mentionAdapter, signees);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(ToolType toolType) {
        actionPanel.setShapeDrawTool(toolType);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    @Override
    public void hideSpinner() {
        updateButtons(getCurrentPage());
    }

    @Override
    public void onReviewClosed() {
        actionPanel.expandActionPanel();
    }

    @Override
    public void onZoomIn() {

    }

    /** Closes the panel's popups and the menus over the page (back does this first). */
    public void dismissPopups() {
        actionPanel.dismissPopups();
        hideSelectContextMenu2();
        hideTextStyleSelectView2();
    }

    /** The annotation tools are out. */
    public boolean isAnnotationTrayShown() {
        return actionPanel.isToolPanelVisible();
    }

    /** Shows page and starts annotating it. */
    @Override
    public void showAnnotation(Page page) {
        pager.showPage(page);
        actionPanel.showAnnotationTools();
    }

    /** A blank whiteboard the size of the screen is made in a temporary conversation, to draw on. */
    public void createTempWhiteBoard() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        BinderTasks.createWhiteboard(null, dm.widthPixels, dm.heightPixels, getString(StringRes.whiteboard));
    }

    public Context getHostContext() {
        return getContext();
    }

    /** The conversation the pages belong to. */
    public Room getRoom() {
        return binder;
    }

    public Room getCurrentBinder() {
        return binder;
    }

    /** The page or file on screen. */
    public Item getActiveEntity() {
        return getCurrentPage();
    }

    /** Closes the page screen. */
    public void finishView() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public boolean isOpened() {
        return pageController != null && pageController.isOpened();
    }

    /** The page on screen has a tool in hand or changes not saved. */
    public boolean isEditing() {
        return getPrimaryFragment2() != null && getPrimaryFragment2().isEditing();
    }

    public void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /** Leaving the page without its unsaved changes. */
    public void leavePage() {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().cancelEdit();
        }
        finishView();
    }

    /** Comments can be added unless the conversation is only viewed. */
    public boolean canAddComment() {
        return !isBinderReadOnly();
    }

    /** The page can be edited once its file is open in a conversation that takes changes. */
    public boolean canEditPage() {
        return isOpened() && !isBinderReadOnly();
    }

    // ---- members the merged pieces call ----

    /** The item the screen was opened on (before any page is current). */
    private Item initialItem;
    /**
     * Both names refer to one PermissionHelper.
     */
    private final PermissionHelper permissionHelper = new PermissionHelper();
    private final PermissionHelper permissionRequester = permissionHelper;
    /** Annotations of the page are hidden (the eye of the action panel). */
    private boolean annotationHidden;

    private void setConfirmPending(boolean pending) {
    }

    /** The recording controls go back to idle. */
    private void stopRecordingUi() {
        // Used by doRecord's stop path.
        if (actionPanel != null) {
            actionPanel.hideClipPanel();
            actionPanel.unlockTools();
        }
    }

    /** A recording ended: the page may be edited and left again. */
    private void finishRecordingState() {
        // Called after a recording stops: the pending-save flag clears, the tools unlock and
        // paging resumes.
        isPendingSave = false;
        if (actionPanel != null) {
            actionPanel.unlockTools();
        }
        setPagingEnabled(true);
    }

    private void setPagingEnabled(boolean enabled) {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().setPagingEnabled(enabled);
        }
    }

    /** The signers' progress and the page's fields are shown again. */
    private void refreshSignView() {
        if (signatureHelper != null) {
            signatureHelper.refresh();
        }
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().refreshView();
        }
    }

    /** Shares the file on screen (the export menu of its whole file). */
    private void shareCurrentFile() {
        // The shared ExportManager is reset before it is given the presenter, activity and file;
        // the export uses type 3 and the file's editability.
        Item item = getCurrentPage();
        BinderFile file = item instanceof Page ? ((Page) item).getFile() : item instanceof BinderFile ? (BinderFile) item : null;
        if (file == null || pageController == null) {
            return;
        }
        ExportManager.getInstance().reset();
        ExportManager.getInstance().setSource((FileManager) pageController);
        ExportManager.getInstance().setActivity(getActivity());
        ExportManager.getInstance().setFile(file);
        ExportManager.getInstance().export(true, ItemUtils.isFileEditable((FileManager) pageController, file), file.getName(), 3);
    }

    /** Submits the signer's signed fields (her signature, drawn or saved, under her name) on the page on screen. */
    private void submitSignature(String name) {
        // The signature attachment carries the page's binder id, with the AnnotationManager
        // signature path as its item id, and the name goes as the first argument of
        // applySignature. Nothing happens without a presenter or a page.
        Item page = getCurrentPage();
        String path = AnnotationManager.getInstance().getSignaturePath();
        if (pageController == null || page == null) {
            return;
        }
        Attachment2 signature = new Attachment2();
        signature.setBinderId(page.getBinderId());
        signature.setItemId(path);
        pageController.applySignature(name, signature, page);
    }

    private void openFile(BinderFile file) {
        if (pageController != null) {
            pageController.openFile(file);
        }
    }

    /** True when the document on screen waits for this user's signature now. */
    private boolean isCurrentSigner() {
        return isSignPageActive();
    }

    private boolean canSignPageActive() {
        return binder != null && binder.canSign() && isSignPageActive();
    }

    private void updatePageCounter(int position) {
        // Shows "position+1/count", so position 0 of 12 pages gives "1/12", then refreshes the
        // indicator.
        if (actionPanel != null && pagerAdapter != null) {
            actionPanel.updatePagination((position + 1) + "/" + pagerAdapter.getCount(), true, 0);
        }
        updatePageIndicator();
    }

    private void proceedToSign() {
        performSign(false);
    }

    private void hideEditTools() {
        if (actionPanel != null) {
            actionPanel.hideTools();
        }
    }

    private void showEditTools() {
        if (actionPanel != null && canEditPage()) {
            actionPanel.showAnnotationTools();
        }
    }

    /** Ends the edit of the page on screen, keeping its changes. */
    public void onDoneClicked(View view) {
        // Finishes the page edit, then leaves annotation mode and refreshes the indicator.
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().finishEditing();
        }
        if (actionPanel != null) {
            actionPanel.exitAnnotationMode();
            updatePageIndicator();
        }
    }

    /** Leaves the page screen (as the back button of its bar). */
    public void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void hideProgress2() {
        super.hideProgress();
    }

    /** A tap on the page: its popups and the text style bar close. */
    private void onPageTapped() {
        hideSelectContextMenu2();
        hideTextStyleSelectView2();
    }

    /** The signer picked is marked in the signers' list and its fields are shown. */
    private void updateSigneeSelection(SigningRequest signingRequest, int position) {
        AnnotationManager.getInstance().setActiveSignee(signingRequest);
        // a signer picked in the bar is reported while the bar binds that row: it is drawn already
        if (eventHandler != null && (pageRecyclerView == null || !pageRecyclerView.isComputingLayout())) {
            eventHandler.notifyDataSetChanged();
        }
        if (docTitlePageRv != null && position >= 0) {
            docTitlePageRv.scrollToPosition(position);
        }
    }

    private void onDocumentViewChanged(Document2 document) {
        if (document != null) {
            showTitle(document.getName());
        }
        updateButtons(getCurrentPage());
        updateOptionsMenu(true);
    }

    /** Reviews a document before its signature is finished: the pages and signers, read only. */
    private void enterSignReview(Document2 document) {
        // Sets stage 4 and the sign file. The panel enters sign mode with its actions hidden, and
        // the signers' bar fills without opening a signer.
        if (document == null) {
            return;
        }
        AnnotationManager.getInstance().setSignStage(4);
        if (pageController != null) {
            pageController.setCurrentSignFile(document);
        }
        if (actionPanel != null) {
            actionPanel.enterSignMode();
            actionPanel.setActionsVisible(false);
        }
        showPages(false, document);
        showTitle(document.getName());
    }

    private void releaseSignSession() {
        // Stage 0 keeps onCreate from restoring a sign screen; the presenter forgets the sign
        // file.
        AnnotationManager.getInstance().setSignStage(0);
        if (pageController != null) {
            pageController.setCurrentSignFile(null);
        }
    }

    /** The presenter hears this screen; the signer's progress bar and its confirm button are bound. */
    private void initPageController(View view) {
        if (pageController != null) {
            pageController.attachView(this);
        }
        bindProgressViews(view);
    }

    private boolean canShowMore() {
        return !signatureMode && getCurrentPage() != null;
    }

    /** The conversation's annotation settings (edit, share, export) set the action panel. */
    private void applyAnnotationConfig() {
        if (actionPanel == null) {
            return;
        }
        // No session means editable; otherwise the FLAG_EDIT bit decides. A read-only binder
        // disables the actions either way.
        boolean editable = binderSession == null || (binderSession.getFlags() & AnnotationConfig.FLAG_EDIT) != 0;
        actionPanel.setActionsEnabled(editable && !isBinderReadOnly());
    }

    /** A PDF that opens with the password given is shown in the PDF viewer. */
    private void loadFile(BinderFile file, String url, String password) {
        openPdfViewer(file, url, password);
    }

    @Override
    public void showFile(BinderFile file) {
        // Moves to the file when it is in the pager and refreshes the buttons for it.
        if (file == null || pagerAdapter == null) {
            return;
        }
        int position = pagerAdapter.indexOf(file);
        if (position >= 0) {
            setCurrentPosition(position);
        }
        updateButtons(file);
    }

    @Override
    public void showPages(List<Item> pages) {
        onPagesLoaded(pages);
    }

    @Override
    public void showCreateFolder(String title, Attachment file, BinderFile parent, boolean readOnly) {
        // Read-only shows the title as a message; otherwise the folder picker opens in the user
        // board.
        if (readOnly) {
            ActivityNavigator.showMessage(getActivity(), title);
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getObjectId());
        args.putBoolean("only_show_folders", true);
        UserBinderVO boardVO = new UserBinderVO();
        boardVO.copyFrom(binder.getUserBoard());
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(boardVO));
        ActivityNavigator.startFragmentWithTag(getHostContext(), BinderNavigator.getStackId(8),
                SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
    }

    @Override
    public void showPageDetail(Flow page, Bundle bundle, boolean push) {
        BinderNavigator.openFlow(getContext(), page, bundle);
    }

    @Override
    public void showDocumentView(Document2 file) {
        onDocumentReady(file);
    }

    @Override
    public void onRecordTimeUpdated(int seconds) {
        // The panel title shows the elapsed time, so 75 seconds shows as 01:15.
        if (actionPanel != null) {
            actionPanel.setPageTitle(DateUtils.formatElapsedTime(seconds), true, 0);
        }
    }

    @Override
    public void onMenuClicked() {
        // Allows the options menu and refreshes its label.
        showOptionsMenu = true;
        updateOptionsMenu(true);
    }

    /** The camera switch of the clip panel: the floating camera turns to the other facing. */
    @Override
    public void onColorClicked(View view, int facing) {
        cameraId = facing;
        if (floatingWindowService != null) {
            floatingWindowService.switchCamera(facing);
        }
    }

    @Override
    public void onAnnotationAdded(VideoCamera.Facing facing) {
        // Same as onStartFullScreenCamera.
        onStartFullScreenCamera(facing);
    }

    @Override
    public void onAnnotationUpdated(VideoCamera.Facing facing) {
        // Records the facing and starts the floating camera on it.
        cameraId = facing.getCameraId();
        startFloatingCamera(cameraId);
    }

    @Override
    public void onAnnotationRemoved(VideoCamera.Facing facing) {
        stopFloatingCamera();
    }

    @Override
    public void onUndo() {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().cancelEdit();
        }
    }

    @Override
    public void onPanelActionClicked(View view) {
        if (actionPanel != null) {
            actionPanel.toggleActionPanel();
        }
    }

    @Override
    public void onPanelsVisibilityChanged(boolean visible) {
        // Hidden panels mean full screen.
        setFullscreen(!visible);
    }

    @Override
    public void onToolsRequested() {
        // the panel is showing its tools as it asks (showAnnotationTools); asking it again would come back here
    }

    /** A colour was picked for the selection: it becomes the colour in hand. */
    @Override
    public void onSelectionChanged(int color) {
        AnnotationManager.getInstance().setActiveColor(color);
        if (actionPanel != null) {
            actionPanel.setDefaultPenColor(color);
        }
    }

    /** The action panel follows the page on screen. */
    private void updateActionPanel() {
        // Refreshes the buttons for the page on screen.
        updateButtons(getCurrentPage());
    }
}
