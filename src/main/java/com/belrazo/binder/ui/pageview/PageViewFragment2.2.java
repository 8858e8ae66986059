package com.belrazo.binder.ui.pageview;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageFragment;
import com.belrazo.binder.ui.pager.PageFragmentAdapter;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionSheet;
import com.belrazo.util.Log;

import app.binder.signee.ThumbnailAdapter;
import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.binder.view.ToggleListener;

import app.model.BinderFile;
import model.Document;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SigningRequest;
import app.model.Workflow;

import app.config.FeatureFlags2;
import res.Ids;
import app.SrStatusUtil;
import config.Strings;
import app.config.FeatureFlags;
import com.belrazo.mepsdk.account.AccountManager;
import app.core.AppContext;

import app.util.BinderUtil;
import app.util.UserNameUtil;
import app.util.WorkflowUtil;

import bus.EventDispatcher;
import choice.SelectChoiceListener;
import config.AnnotationConfig;
import event.BusEvent;
import folder.SelectFolderFragment;
import parcel.ParcelUtils;
import permission.PermissionRequest;
import rearrange.RearrangeFragment;
import storage.StorageMonitor;
import selection.PageSelectionListener;
import support.FeatureSupport;
import annotation.AnnotationManager;
import dialog.AlertDialogBuilder;

public class PageViewFragment2 extends PageViewBaseFragment implements 
        FileBrowserView,
        ToggleListener,
        AnnotationToolListener,
        ThumbnailAdapter.OnItemSelectedListener,
        StorageMonitor.StorageListener,
        FloatingWindowService.Callback,
        PageSelectionListener,
        AnnotationLayer.AnnotationLayerListener {

    private final Handler mainHandler = new Handler();

    private FileBrowserPresenter presenter;
    protected PageDetailActionPanel actionPanel;
    protected LinearLayout dragContainer;
    protected RecyclerView pageRecyclerView;
    protected ThumbnailAdapter signatureHelper;
    protected androidx.appcompat.app.a_2 actionBar;
    protected MenuItem infoMenuItem;
    protected MenuItem optionsMenuItem;
    private CameraView cameraView = null;
    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;
    private LinearLayout annotationContainer;
    private ConstraintLayout progressContainer;
    private TextView progressText;
    private TextView progressCountView;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton confirmButton;
    private SelectChoiceListener selectChoiceListener;

    private int cameraId;
    private String signFileUrl;
    private boolean isPanelShown;
    private boolean fullScreenCamera;
    private boolean editMode;
    private boolean canDoPositionComments;
    private boolean canRearrange = true;
    private boolean clipEnabled = false;
    private boolean fromTransactionOverview = false;
    private boolean consumeBackPress;
    private int pageIndex = -1;

    private StorageMonitor storageMonitor;
    private androidx.appcompat.app.c_2 alertDialog;
    private AnnotationConfig annotationConfig;

    private void bindProgressViews(View root) {
        progressContainer = root.findViewById(Ids.cl_progress_container);
        progressText = root.findViewById(Ids.tv_process_state);
        progressCountView = root.findViewById(Ids.tv_current_size);
        progressIndicator = root.findViewById(Ids.pb_progress);

        // Clicks on the confirm button go to this fragment's click handler.
        confirmButton = root.findViewById(Ids.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    /**
     * True only when the current document's first pending signee is this user's signee and its
     * sign state is 2. A missing document or a missing signee gives false.
     */
    private boolean isSignPageActive() {
        Document document = presenter.getCurrentDocument();
        if (document != null) {
            Item activeSignee = document.getFirstPendingSignee();
            SigningRequest mySignee = document.getMySignee();
            return activeSignee != null && mySignee != null && activeSignee.equals(mySignee)
                    && document.getFirstPendingSignee().getSignState() == 2;
        }
        return false;
    }

    /**
     * This does nothing until the action panel exists.
     */
    private void setPanelEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.onEnabledChanged(enabled);
        }
    }

    /**
     * Missing arguments mean the fragment is not in clip mode.
     */
    private boolean isClipMode() {
        Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean("binder-clip", false);
    }

    /**
     * The storage monitor's preview follows the camera view, including null when the camera goes
     * away.
     */
    private void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (storageMonitor != null) {
            storageMonitor.setPreviewView(cameraView);
        }
    }

    /**
     * Every condition must hold. A null annotation config does not restrict the camera, and a
     * missing account config counts as available.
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
     * While a document is open, the title is not driven by the item. A page without a file gives a
     * null title.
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
        PageFragmentAdapter adapter = pagerAdapter;
        if (adapter != null && adapter.getCurrentFragment() != null) {
            PageFragment fragment = (PageFragment) pagerAdapter.getCurrentFragment();
            // Position comments are recomputed on every refresh, so changes in edit mode or
            // session state take effect here.
            fragment.setPositionCommentEnabled(canShowAnnotation());

            // Only image pages get the drag listener for position comments.
            if (getPrimaryFragment().getCurrentFragment() instanceof ImagePageFragment) {
                ImagePageFragment imgPageFragment = (ImagePageFragment) getPrimaryFragment().getCurrentFragment();
                imgPageFragment.setPositionCommentDragListener(this);
            }
        }

        // Pages are reloaded only outside a sign session.
        if (!isSignSessionActive()) {
            refreshPages();
        }
    }

    /**
     * Only SR rooms can be closed. A room with a valid SR status is never reported closed,
     * whatever the global office status is.
     */
    private boolean isOfficeClosed(Room srRoom) {
        if (srRoom != null && srRoom.isAcd()) { // For SR rooms, check the office status.
            boolean result = false;
            if (!SrStatusUtil.isValidSrStatus((int) srRoom.getAcdSrStatus())) {
                int officeStatus = (Integer) AppContext.getInstance().getOfficeStatus().getValue();
                Log.d("PageView", "isOfficeClosed: office status={}", officeStatus);
                // 60 means the office is closed
                result = officeStatus == 60;
            }
            return result;
        }
        return false;
    }

    /**
     * A page with a file opens that file. A page without one is passed to onAnnotationDeleted.
     * Other item types, or a missing presenter, do nothing.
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
     * Annotations appear only inside a sign session with the feature flag on. A null annotation
     * config counts as visible. In edit mode, position comments must also be allowed.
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

    private void showDeleteConfirm(String title) {
        new AlertDialogBuilder(requireContext())
                .setTitle(getString(Strings.delete_file_confirm_title, title))
                .setCancelable(false)
                .setMessage(Strings.delete_file_confirm_msg)
                .setNegativeButton(Strings.OK, (dialog, which) -> onConfirmExit(dialog, which))
                .show();
    }

    /**
     * Mode 2 always shows the given title. Otherwise pageIndex is computed once from the workflow
     * step and then kept. It is looked up again on each call only while it is still -1. Once it is
     * set, the document's display name wins, and with no current document the title is left
     * unchanged.
     */
    private void showTitle(String title) {
        if (actionBar == null) {
            return;
        }

        if (AnnotationManager.getInstance().getMode() == 2) {
            actionBar.C(title);
            return;
        }

        if (presenter.getCurrentDocument() != null && pageIndex == -1) {
            pageIndex = WorkflowUtil.getStepPosition(binder, presenter.getCurrentDocument());
        }
        if (pageIndex == -1) {
            actionBar.C(title);
        } else {
            if (presenter.getCurrentDocument() != null) {
                actionBar.C(presenter.getCurrentDocument().getDisplayFileName());
            }
        }
    }

    /**
     * Nothing happens when the document has no signees. With autoOpen, the page list is hidden and
     * the first signee is opened.
     */
    private void showPages(boolean autoOpen, Document document) {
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
     * Only user-type binders can have a pending office sign. It is pending when the last workflow
     * has status 30.
     */
    private boolean isOfficeSignPending() {
        if (binder.isUserType()) {
            Workflow lastWorkflow = binder.getLastWorkflow();
            return lastWorkflow != null && lastWorkflow.getStatus() == 30;
        }
        return false;
    }

    /**
     * If the item is neither a page nor a file, a null file is passed on. The next back press is
     * marked as consumed before the presenter is told.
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
     * The negative action signs with false and the positive action signs with true.
     */
    private void showPermissionDialog() {
        ActionSheet dialog = new ActionSheet(x2());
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
     * This fragment handles the Open, Cancel and dismiss events. The file is copied into a
     * parcelable VO under "entity" so those handlers can read it back.
     */
    private void showPasswordDialog(BinderFile fileVO, String title, String message) {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(x2());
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
     * -1 is Activity.RESULT_OK. Results are dropped when no choice listener is set.
     */
    private void handleSelectResult(ActivityResult result) {
        if (result.getResultCode() == -1 && selectChoiceListener != null) {
            Intent intent = result.getData();
            String value = intent.getStringExtra("arg_key_new_select_choice");
            selectChoiceListener.onChoiceSelected(value);
        }
    }

    /**
     * The info item follows canRearrange, and the options item is always hidden.
     */
    private void updateMenuVisibility() {
        if (infoMenuItem != null) {
            infoMenuItem.setVisible(canRearrange);
        }
        if (optionsMenuItem != null) {
            optionsMenuItem.setVisible(false);
        }
    }

    private boolean handleMenuLock(MenuItem item) {
        if (item.getItemId() == 115) {
            // The current selection state is passed back unchanged. Only the last flag differs:
            // false for item 115, true for every other item. Returning false leaves the menu event
            // unconsumed.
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
        // With no network, export is skipped and a permission check is posted to the main thread
        // instead.
        if (!AndroidUtils.checkNetworkAndConnection(AppContext.getContext())) {
            mainHandler.post(() -> checkPermissions());
            return;
        }

        if (presenter != null) {
            Item currentItem = getPrimaryFragment().getCurrentItem();
            // A page exports its whole document, and a file exports itself. Any other item is
            // ignored.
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
        // Mode 3 rearranges the current document. Every other mode rearranges the current page,
        // which is resolved to its file.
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

            // An item that resolves to no file is skipped without a log. Only a null item logs a
            // warning.
            if (fileVO != null) {
                BinderFileVO fileVO2 = new BinderFileVO();
                boolean signFile = pageOrDocument instanceof Document;
                fileVO2.setSignFile(signFile);
                fileVO2.copyFrom(fileVO);
                args.putParcelable("vo", ParcelUtils.wrap(fileVO2));
                ActivityNavigator.startStackActivity(getContext(), MXStackActivity.class, RearrangeFragment.class, args);
            }
        } else {
            Log.w("PageView", "performRearrange: invalid file!");
        }
    }

    private void showSign(Document document) {
        signFileUrl = UserNameUtil.getPreferredName(document.getCreator());
        SigningRequest signee = document.getFirstPendingSignee();
        // When there is no pending signee, nothing is saved or scheduled and only an error is
        // logged.
        if (signee != null) {
            signee.setAnonymous(signee.isAnonymous());
            AnnotationManager.getInstance().saveSigningRequest(signee);

            // The sign UI is set up in two posted steps, 100 ms and then 50 ms more, so the
            // progress bar and sign view refresh about 150 ms after this call. The activity is
            // checked again when the first step runs, because the fragment may have been detached
            // during the delay.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (x2() == null) {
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
     * Exit, cancel-sign and confirm-delete all post the same bus event 222 before closing the
     * view.
     */
    private void onConfirmExit(DialogInterface dialog, int which) {
        EventDispatcher.getDefault().post(new BusEvent(222));
        finishView();
    }

    private void showDeleteDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(Strings.Delete_Confirm)
                .setCancelable(false)
                .setMessage(Strings.delete_confirm_msg)
                .setNegativeButton(Strings.OK, (dialog, which) -> onConfirmDelete(dialog, which))
                .show();
    }

    private void onDismissChoice(DialogInterface dialog, int which) {
        // The dialog reference is cleared before the view finishes.
        alertDialog = null;
        finishView();
    }

    /**
     * Requests the camera permission, then starts the full screen or floating camera.
     */
    private void startFullscreenCamera() {
        androidx.fragment.app.j_2 activity = x2();
        if (activity == null) {
            return;
        }

        // The camera id and the full-screen choice are read from fields when permission is
        // granted, not when it is requested.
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
        Log.i("PageView", "startFloatingCamera: cameraId={}", cameraId);
        // On Android 6.0 and later without overlay permission, this only opens the system settings
        // screen with request code 109, and no camera is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(x2())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(intent, 109);
        } else {
            Context context = getContext();
            if (context != null) {
                Intent intent = new Intent(getContext(), FloatingWindowService.class);
                // The connection is created once and reused across binds until stopFloatingCamera
                // clears it.
                if (floatingServiceConnection == null) {
                    floatingServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            Log.i("PageView", "onServiceConnected");

                            // If the service binds after the activity is gone, the binder is
                            // ignored and no preview starts.
                            if (x2() == null) {
                                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                                return;
                            }
                            FloatingWindowService.LocalBinder binder = (FloatingWindowService.LocalBinder) service;
                            floatingWindowService = binder.getService();
                            floatingWindowService.setCallback(PageViewFragment2.this);
                            setCameraView(floatingWindowService.getCameraView());
                            actionPanel.startCameraPreview(); // start the camera preview.
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            Log.i("PageView", "onServiceDisconnected");
                            // The callback is detached before the service reference is dropped, so
                            // the service holds no reference back to this fragment.
                            floatingWindowService.setCallback(null);
                            floatingWindowService = null;
                            setCameraView(null);
                            actionPanel.stopCameraPreview();
                        }
                    };
                }
                intent.putExtra("cameraId", cameraId);
                intent.putExtra("statusBarHeight",
                        ActivityNavigator.getStatusBarHeight(x2()));
                context.bindService(intent, floatingServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Start full screen camera, and hide the clip panel if it is showing
     */
    private void startFullScreenCamera(int cameraId) {
        Log.i("PageView", "startFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.startFullscreenCamera(cameraId);
                setCameraView(actionPanel.getCameraView());

                if (actionPanel.isClipPanelShowing()) {
                    actionPanel.hideClipPanel();
                }
            } catch (Exception e) {
                if (isClipMode()) {
                    x2().finish();
                }
            }
        }
    }

    /**
     * The first signee is opened only when autoOpen is set and the adapter has an item at position
     * 0.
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
     * A screen capture intent with request code 129 is launched only when clipping is enabled and
     * the capture flag is on. Otherwise recording starts directly.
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
     * The entity VO type matches the item type. Any other item leaves "entity" unset. The dialog
     * cannot be cancelled by touching outside it.
     */
    private void showAddToDoDialog(Item item) {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(x2());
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

    private void openCreateSign() {
        if (presenter != null) {
            // The create-sign screen opens only when the presenter reports pending changes.
            // Otherwise an informational dialog is shown, and its OK button does nothing.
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
     * Checks run from cheapest to account-wide. Any failure denies editing, and editing is only
     * possible inside a sign session.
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

    private void showMoveFileDialog(BinderFile file) {
        if (file == null) {
            return;
        }

        // The next back press is marked as consumed before navigating to folder selection.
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
                x2(),
                BinderNavigator.getNavigationOptions(8),
                SelectFolderFragment.class.getName(),
                args,
                "SelectFolderFragment");
    }

    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context != null) {
            if (floatingServiceConnection != null) {
                // The service is released before unbinding. The connection is cleared so the next
                // start builds a fresh one. Unbinding alone does not stop a started service, so
                // stopService is called too.
                floatingWindowService.release();
                context.unbindService(floatingServiceConnection);
                floatingServiceConnection = null;
            }
            Intent intent = new Intent(context, FloatingWindowService.class);
            context.stopService(intent);
        }
    }

    /**
     * Rearrange is never shown outside a sign session. With a presenter, it is hidden while
     * signing. Without one, the FeatureSupport result decides.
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
}
