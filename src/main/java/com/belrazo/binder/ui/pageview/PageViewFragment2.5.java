package com.belrazo.binder.ui.pageview;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PreferenceUtil;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.ChatListAdapter;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.meetsdk.VideoCamera;
import com.belrazo.util.Log;

import core.CoBrowseTabListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import pagedetail.PageActionListener;

import model.BinderFeed;
import app.model.BinderFile;
import model.BinderFolder;
import model.BinderPage;
import app.model.Document2;
import app.model.Element2;
import app.model.Item;
import model.PositionTag;
import app.model.Room;
import app.model.SigningRequest;
import app.model.User;

import app.config.ArrayRes;
import sdk.BoolRes;
import app.config.DrawableRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.meet.ResultCallback;
import java.util.ArrayList;
import java.util.List;

import esign.ChoiceListFragment;
import app.binder.signee.SignFieldView;
import app.binder.signee.ThumbnailAdapter;

import app.filelist.FileManager;

import com.belrazo.mepsdk.account.AccountManager;
import annotation.AnnotationManager;
import branding.BrandingConfig;
import broadcast.LocalBroadcastHelper;
import choice.ChoiceCallback;
import app.config.FeatureConfig;
import app.core.Actions;
import app.core.AppContext;
import app.sign.decline.DeclineSignRequestFragment;
import dialog.AlertDialogBuilder;
import bus.EventDispatcher;
import event.BusEvent;
import export.ExportManager;
import mention.MentionAdapter;
import selection.PageSelectionListener;
import parcel.ParcelUtils;
import permission.PermissionRequest;
import storage.StorageMonitor;
import app.util.DownloadHelper;
import app.util.ImageRecycler;
import app.util.ItemUtils;
import app.util.MemberListUpdater;
import app.util.UserNameUtil;
import util.WatermarkUtils;

/**
 * Page view that is also the callback target for the file browser, co-browse tabs, page actions,
 * thumbnail selection, storage changes, the floating camera, page selection and the annotation
 * layer. Most callbacks check that the activity or views still exist, because they can arrive
 * after the fragment has detached.
 */
public class PageViewFragment2 extends PageViewFragment implements FileBrowserView, CoBrowseTabListener, PageActionListener,
        ThumbnailAdapter.SelectionListener, StorageMonitor.StorageListener, FloatingWindowService.CameraListener,
        PageSelectionListener, AnnotationLayer.AnnotationLayerListener {
    private boolean isDragging;
    private boolean isPanelShown;
    protected MenuItem signMenuItem;
    private FloatingWindowService floatingWindowService;
    private String signFileUrl;
    private int cameraId;
    private MentionAdapter mentionAdapter;
    private LinearLayout bottomContainer;
    protected ThumbnailAdapter signatureHelper;
    protected LinearLayout dragContainer;
    private SignFieldView signButton;
    private SignFieldView initialsButton;
    private SignFieldView textButton;
    private SignFieldView dateButton;
    private SignFieldView checkboxButton;
    protected PageDetailActionPanel actionPanel;
    private View loadingView;
    private FileBrowserPresenter pageController;
    private StorageMonitor storageMonitor;
    protected String[] fillColors;
    private String[] strokeColors;
    private AlertDialog alertDialog;
    private ConstraintLayout progressContainer;
    private ChoiceCallback selectChoiceListener;
    private final Handler mainHandler = new Handler();
    private boolean clipEnabled = false;
    private int pageIndex = 0;
    private boolean fullScreenCamera = false;
    private boolean editMode = false;
    private boolean pendingUpdate = false;
    private int selectedPosition = -1;
    ActivityResultLauncher<Intent> choiceLauncher;

    @Override
    public void onStartFullScreenCamera(VideoCamera.Facing camera) {
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", camera);
        cameraId = camera.getCameraId();
        fullScreenCamera = true;
        startFullscreenCamera();
    }

    /**
     * Colours cycle through the resource arrays by index: with four fill colours, index 5 takes
     * entry 1. Both arrays must be non-empty and the index must not be negative, or the lookup
     * throws. The signee is fully set up before it becomes the active signee.
     */
    protected void assignColors(final SigningRequest signee, final int index) {
        // Loaded once and then kept in the field for later calls.
        if (fillColors == null) {
            fillColors = AppContext.getContext().getResources().getStringArray(ArrayRes.signee_fill_colors);
        }
        if (strokeColors == null) {
            strokeColors = AppContext.getContext().getResources().getStringArray(ArrayRes.signee_stroke_colors);
        }
        // Color.parseColor throws IllegalArgumentException if an array entry is not a valid colour
        // string.
        int fillColor = Color.parseColor(fillColors[index % fillColors.length]);
        int strokeColor = Color.parseColor(strokeColors[index % strokeColors.length]);
        User user = signee.getActor();
        signee.setFillColor(fillColor);
        signee.setStrokeColor(strokeColor);
        signee.setDisplayName(UserNameUtil.getDisplayName(user));
        // Resets any reordering back to the signee's original position.
        signee.setOrder(signee.getOriginalOrder());
        AnnotationManager.getInstance().setActiveSignee(signee);
        AnnotationManager.getInstance().setActiveColor(fillColor);
    }

    @Override
    public void setPageIndex(int pageIndex) {
        // Updates only while the activity is alive and not finishing.
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            if (this.actionPanel != null) {
                this.actionPanel.setCommentsCount(pageIndex);
            }
        }
    }

    @Override
    public void downloadFile(final String fileId, final String revisionId, final String fileType, final long fileSize, final String password, final String password2) {
        final FragmentActivity activity = this.getActivity();
        if (activity == null)
            return;
        // The download starts only from the grant callback. 20160 is the request code.
        PermissionHelper.request(activity, 20160, new PermissionRequest.Callback() {
            @Override
            public void onGranted(int requestCode) {
                DownloadHelper.download(getContext(), fileId, revisionId);
            }
        });
    }

    @Override
    public boolean canUndo() {
        // Undo is refused while a meeting is in progress, and the user sees an alert explaining
        // why.
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.meet_in_progress), null);
            return false;
        }
        return true;
    }

    @Override
    public void onFileEntered(BinderFile file) {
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
        // The base class handles the drop first. The drag state ends for every type, and types not
        // listed below leave the buttons unchanged.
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
        // Posted to the main thread. The activity is checked again inside because the fragment may
        // detach before the runnable runs. The page is told about the bad password before the
        // dialog reopens.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Log.w("PageView", "showInvalidPassword: activity destroyed!");
                        return;
                    }
                    ChatListAdapter page = getPrimaryPageFragment();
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
        // Embedded binders also broadcast the exit action locally, before the header click runs.
        if (binder.isEmbedded()) {
            Intent intent = new Intent(Actions.ACTION_EXIT);
            LocalBroadcastHelper.getInstance(getContext()).sendBroadcast(intent);
        }
        onHeaderClicked(null);
    }

    @Override
    public void scrollToPage(BinderPage page) {
        if (pagerAdapter != null) {
            int position = pagerAdapter.indexOf(page);
            // indexOf returns -1 for a page that is not in the adapter, and then no scroll
            // happens.
            if (position != -1) {
                if (pager != null) {
                    pager.setCurrentItem(position);
                }
            }
        }
    }

    @Override
    public void showShareDialog() {
        actionPanel.setActionsEnabled(true);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            AndroidUtils.hideKeyboard(getActivity(), loadingView);
        }
    }

    @Override
    public void onPageUpdated() {
        updateButtons(getCurrentPage());
        storageMonitor.refresh();
    }

    @Override
    public void showConfirmDialog(String name, BinderFolder folder, BinderFile file, boolean alternate) {
        // Marks a confirmation as pending before the dialog shows. The positive button clears the
        // flag just before the controller runs the action.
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
        if (pageController != null) {
            // Builds a page object that holds only the binder object id and the current page id.
            // getCurrentPage must not be null here.
            BinderPage page = new BinderPage();
            page.setObjectId(binder.getObjectId());
            page.setId(getCurrentPage().getId());
            pageController.addPositionTag(page, tag, x, y);
        }
    }

    @Override
    public void onSwitchCamera(VideoCamera.Facing camera) {
        Log.i("PageView", "onSwitchCamera: cameraId={}", camera);
        if (floatingWindowService != null) {
            floatingWindowService.switchCamera(camera.getCameraId());
        }
    }

    @Override
    public void showNoPermission() {
        if (dragContainer != null) {
            dragContainer.setVisibility(View.GONE);
        }
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        // Assumes the primary page fragment exists.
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
        // Loading stops before the error toast appears.
        if (pageController != null) {
            pageController.setLoading(false);
        }
        AndroidUtils.keepScreenOn(false, getActivity());
        Toast.makeText(getContext(), StringRes.save_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public View createDialogView(DialogFragmentBase dialog) {
        View view = null;
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_rename, null);
            EditText editText = (EditText) view.findViewById(IdRes.rename_input);
            editText.setSingleLine();
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defaultText = args.getString("defaultText", "");
                editText.setText(defaultText);
            }
            // Selecting the default name lets typing replace it.
            editText.selectAll();
        } else if ("add_to_do_dlg".equals(tag)) {
            view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_add_todo, null);
            AutoMentionedTextView editText = (AutoMentionedTextView) view.findViewById(IdRes.text_input);
            editText.setAdapter(mentionAdapter);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.AutoMentionListener() {
                @Override
                public void onQueryChanged(CharSequence content) {
                    if (mentionAdapter != null) {
                        mentionAdapter.filter(content.toString());
                    }
                }

                @Override
                public void onQueryReset() {
                    if (mentionAdapter != null) {
                        MemberListUpdater.reload(mentionAdapter);
                    }
                }
            });
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defaultText = args.getString("defaultText", "");
                editText.setText(defaultText);

            }
            // Enables the positive button only while the trimmed text is non-empty. The default
            // text is set above, before this watcher is attached, so it does not update the
            // button.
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
        Log.d("PageView", "showCreateWhiteBoardAnnotationTray()");
        if (actionPanel == null)
            return;

        isPanelShown = true;
        // If no primary page exists yet, the switch is deferred to the next main-loop pass. The
        // panel layout is refreshed at once in both cases.
        if (this.getPrimaryPageFragment() != null) {
            ((ChatListAdapter) pagerAdapter.getPrimaryItem()).enterAnnotationMode();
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
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        // Item ids 115 and 116 are handled in handleMenuLock
        popupMenu.getMenu().add(0, 115, 0, getString(StringRes.Send_for_e_signatures2));
        // Item 116 is added only for users with sign-now enabled.
        if (AccountManager.getInstance().getCurrentUser().isSignNowEnabled()) {
            popupMenu.getMenu().add(0, 116, 0, getString(StringRes.Sign_Now2));
        }
        popupMenu.setOnMenuItemClickListener(item -> handleMenuLock(item));
        popupMenu.show();
    }

    @Override
    public void onStartCamera(VideoCamera.Facing camera) {
        Log.i("PageView", "onStartCamera: cameraId={}", camera);
        cameraId = camera.getCameraId();
        // Shares the start path with full-screen mode. The flag is what tells them apart.
        fullScreenCamera = false;
        startFullscreenCamera();
    }

    @Override
    public void showRename(BinderFile file, String fileName, String id, String token) {
        // Export runs only when the name differs from the current one. Document2 files pass
        // editable false with 2 as the last argument. Other files take their editability from
        // ItemUtils and pass 3.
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
        // Check order matters: a non-current signer gets the waiting message even during a
        // meeting. The screen-share block applies only when a meeting is in progress.
        if (!isCurrentSigner()) {
            ActivityNavigator.showMessage(getActivity(), AppContext.format(StringRes.waiting_for_signer, getSignerDisplayName()));
            return;
        }

        if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isSharingScreen()) {
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.meet_in_progress), null);
            return;
        }

        // Keeps the screen on for the capture. showSaveError turns it off again.
        AndroidUtils.keepScreenOn(true, getActivity());
        // The record service is bound only when clipping is enabled. Capture permission is
        // requested either way.
        if (clipEnabled) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }
        requestCapturePermission();
    }

    @Override
    public void showDelete(BinderFile file) {
        // The event is posted before the activity finishes so that subscribers still receive the
        // deleted file.
        EventDispatcher.getDefault().post(new BusEvent(file, 213));
        getActivity().finish();
    }

    @Override
    public void onPagesLoaded(List<Item> result) {
        // Old pager state is cleared before the items are replaced, then position and counter both
        // go back to the first page. This also happens for an empty result.
        pager.clearState();
        pagerAdapter.setItems(result);

        setCurrentPosition(0);
        updatePageCounter(0);
    }

    @Override
    public void openFeed(BinderFeed feed, Bundle bundle, boolean asPopup) {
        // A null bundle is replaced with an empty one, so the navigator always receives a bundle.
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
        // Shown at most once: the preference is set only after the toast has actually been shown.
        // The toast needs no sign file and annotation to be allowed.
        if (!PreferenceUtil.getBoolean("ever_show_position_tips", false)) {
            if (pageController != null && pageController.getSignFile() == null && canShowAnnotation()) {
                Toast.makeText(getContext(), StringRes.position_tips, Toast.LENGTH_LONG).show();
                PreferenceUtil.putBoolean("ever_show_position_tips", true);
            }
        }
    }

    @Override
    public void onSignNowClicked(Document2 document) {
        // Signing goes ahead only with a non-empty sign file URL on a writable binder. Otherwise
        // it falls through to canNavigate.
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
        boolean watermarkHidden = FeatureConfig.getInstance().getBoolean(BoolRes.hide_video_watermark);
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
                // Both the built-in and the custom watermark are decoded with the same 320, 520
                // arguments.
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
        // The watermark bitmap is only needed for compositing, so it is recycled here on every
        // path that gets past the early returns.
        ImageRecycler.recycle(watermark);
        return result;
    }

    @Override
    public void showChoiceSelector(ChoiceCallback listener, String currentChoice, String label, String choices) {
        // Stored because the selected choice comes back through choiceLauncher after this method
        // returns. choiceLauncher must be registered before this is called.
        this.selectChoiceListener = listener;
        Intent intent = new Intent(requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", ChoiceListFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putString("arg_key_label", label);
        bundle.putString("arg_key_current_selected_choice", currentChoice);
        bundle.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", bundle);
        choiceLauncher.launch(intent);
    }

    @Override
    public void onBackPressed() {
        // The action panel handles back first. The base class sees it only when the panel does not
        // consume it.
        if (!actionPanel.handleBackOrHomePressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStopDrawing() {
        // Copies the fragment arguments so the extra entries do not change this fragment's own
        // arguments. 125 is the request code for the result.
        Bundle args = new Bundle(getArguments());
        args.putParcelable("KEY_SIGN_FILE", pageController.getSignFile());
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderVO));
        ActivityNavigator.startFragmentForResult(getActivity(), this, 125, BinderNavigator.getStackActivityClass(8), DeclineSignRequestFragment.class.getName(), args);
    }

    @Override
    public void onCameraMinimized(View hostView, int cameraId) {
        Log.i("PageView", "onCameraMinimized: facing={}", cameraId);
        // Full-screen camera is stopped before the floating one starts on the same camera id.
        stopFullScreenCamera(true);
        startFloatingCamera(cameraId);
    }

    protected void startSignNow(Document2 document) {
        // The layout switches to full screen before the asynchronous call. The callback checks the
        // activity, and the posted setup checks it again, since either can run after detach.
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

            // Runs on the main thread via mainHandler. It assumes a primary page fragment exists.
            private void finishSignSetup(Document2 document) {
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
        // Resets the index before the buttons are recomputed for the current page.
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
        // Nothing happens when the arguments hold no real signees.
        List<BinderSigneeVO> realSignees = (List<BinderSigneeVO>) ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (realSignees == null || realSignees.isEmpty())
            return;
        List<Item> signees = new ArrayList<>(realSignees.size());
        String pageId = "";
        for (BinderSigneeVO signeeVO : realSignees) {
            Item realSignee = signeeVO.toBinderSignee();
            signees.add(realSignee);
            // The page id comes from the first signee whose object id is non-empty.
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
}
