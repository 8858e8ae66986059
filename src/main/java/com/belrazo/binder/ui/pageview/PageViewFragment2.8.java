package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actionsheet.ActionSheetFragment;
import annotation.AnnotationManager;
import app.meet.ResultCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.ChatListAdapter;
import com.belrazo.binder.ui.pager.PageGroupAdapter;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;
import chat.MeetActionHandler;
import app.core.AppContext;
import config.AnnotationConfig;
import event.EditEvent;
import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.binder.view.ToggleListener;
import app.filelist.FileManager;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SignatureElement;
import app.model.SigningRequest;
import app.model.UserBinder;
import pdf.PdfDocument;
import permission.PermissionHelper;
import res.Attrs;
import res.Ids;
import res.Layouts;
import config.Strings;
import selection.PageSelectionListener;
import share.PageExporter;
import app.binder.signee.SignFieldView;
import app.binder.signee.ThumbnailAdapter;
import storage.StorageMonitor;
import user.UserManager;

/**
 * This fragment is used to browse binder objects that include the pages and files
 */
public class PageViewFragment2 extends PageViewBaseFragment implements ToggleListener,
        AnnotationToolListener,
        FileBrowserView, ThumbnailAdapter.SelectionListener,
        StorageMonitor.StorageListener, FloatingWindowService.Listener, PageSelectionListener,
        AnnotationLayer.AnnotationLayerListener {

    private static final String TAG = "PageView";
    private final Handler mainHandler = new Handler();

    protected ThumbnailAdapter eventHandler;
    protected RecyclerView pageRecyclerView;
    private View pageContainer;

    private AnnotationConfig binderSession;

    private StorageMonitor cameraPresenter;
    protected LinearLayout dragContainer;

    private AlertDialog alertDialog;

    private LinearLayout annotationContainer;

    private SignFieldView signFieldView;
    private SignFieldView nextSignFieldView;
    private View bottomPanel;
    private Button actionButton;
    private TextView mandatoryReadHint;

    protected PageDetailActionPanel actionPanel;
    private DialogFragmentBase unableToEditDialog;
    protected ActionBar actionBar;
    private FileBrowserPresenter pageController;
    private boolean showOptionsMenu;
    private PdfDocument pdfDocument;
    protected String[] fillColors;
    private String[] strokeColors;
    private boolean clipEnabled = false;
    /**
     * This is a one-shot flag that swallows a single back press.
     */
    private boolean consumeBackPress = false;
    private boolean editMode = false;
    private boolean canDoPositionComments = false;
    private boolean canRearrange = true;
    private boolean mandatoryReadVisible = false;
    private boolean fromTransactionOverview = false;
    /**
     * -1 means no feed sequence was passed.
     */
    private long actionObjectId = -1L;
    /**
     * -1 means no workflow step position was passed.
     */
    private int pageIndex = -1;
    private int pendingIndex;
    // a loading view
    private View loadingView;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageContainer = view.findViewById(Ids.page_container);

        loadingView = view.findViewById(Ids.loading_view);

        dragContainer = (LinearLayout) view.findViewById(Ids.drag_container);
        dragContainer.setOnDragListener(this);
        annotationContainer = view.findViewById(Ids.annotation_container);

        pageRecyclerView = view.findViewById(Ids.page_thumbnails);
        LinearLayoutManager layoutManager = new LinearLayoutManager(AppContext.getContext());
        layoutManager.D2(RecyclerView.HORIZONTAL);
        pageRecyclerView.setLayoutManager(layoutManager);
        // Item animations are turned off so rebinding thumbnails does not animate.
        pageRecyclerView.setItemAnimator(null);
        eventHandler = new ThumbnailAdapter();
        eventHandler.setSelectionListener(this);
        Room room = getCurrentBinder();
        if (room != null && room.isRoom()) {
            eventHandler.setNameFormat(room.getNameFormat());
            // Name format and sub-items are set only for a binder that is a room.
            eventHandler.setSubItems(room.getUserBinderObject().getSubItems());
        }

        pageRecyclerView.setAdapter(eventHandler);

        // Initialize page controller
        initPageController(view);

        // Action panel for files/pages
        ViewStub formViewStub = (ViewStub) view.findViewById(Ids.action_panel_stub);
        formViewStub.setLayoutResource(Layouts.page_detail_action_panel);
        View viroot = formViewStub.inflate();
        actionPanel = (PageDetailActionPanel) viroot.findViewById(Ids.action_panel);
        actionPanel.setOnActionPanelEventListener(this);
        // Editing stays disabled in signature mode even when the page can be edited.
        actionPanel.setEditEnabled(canEditPage()&&!signatureMode, false);
        actionPanel.setCommentEnabled(canAddComment());
        actionPanel.setMoreEnabled(canShowMore());

        actionPanel.setCallback(this);
        // The defaults read PRESET_COLORS[3] and [6], so the preset array must hold at least seven
        // entries.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(AnnotationManager.PRESET_COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(AnnotationManager.PRESET_COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(AnnotationManager.PRESET_COLORS[6]);
        actionPanel.setOnRecordStatusListener(this);
        applyAnnotationConfig();
        actionPanel.setVideoClipEnabled(clipEnabled);

        // The annotation mode is restored only when a session config exists.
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
            // pendingIndex defaults to 102 when the key is absent.
            pendingIndex = getArguments().getInt("workflow_preview_type", 102);
        }

        canDoPositionComments = getArguments().getBoolean("extra_can_do_position_comments", false);
        editMode = getArguments().getBoolean("extra_is_view_only", false);
        canRearrange = getArguments().getBoolean("extra_is_show_more_button", true);
        actionObjectId = getArguments().getLong("file_page_feed_sequence", -1L);
        showOptionsMenu = getArguments().getBoolean("show_options_menu", true);
        mandatoryReadVisible = getArguments().getBoolean("extra_is_transaction_tc", false);
        // editMode holds the extra_is_view_only flag. The panel is view-only for mandatory
        // reading, or for view-only mode while the page has not loaded yet.
        actionPanel.setViewOnly((mandatoryReadVisible || (editMode && !pageLoaded)));

        fromTransactionOverview = getArguments().getBoolean("extra_is_from_transaction_overview", false);

        Log.i(TAG, "onCreate: isViewOnly={} mTransactionTC={}", editMode, mandatoryReadVisible);

        super.getCurrentPosition();

        //permission
        if (pageController != null) {
            pageController.handlePermissions(fillColors, strokeColors);
            pageController.attachView(this);
        }
        // An action sheet still open under this tag is closed when the view is created again.
        Fragment actionSheetFragment = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheetFragment instanceof ActionSheetFragment) {
            ((ActionSheetFragment) actionSheetFragment).closeSheet();
        }

        // When the page of viewpager is changed, update the page index while new page is selected.
        pagerAdapter.setOnPageChangedListener(new PageGroupAdapter.Listener() {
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
            // The panel's toolbar becomes the support action bar. The options menu is enabled only
            // when the host is an AppCompatActivity.
            cmpAppcompatActivity.setSupportActionBar(mainToolBar);

            actionBar = cmpAppcompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.s(true);
                showTitle(" ");
            }
            setHasOptionsMenu(true);
        }

        // This expects the toolbar title to be its second child. The ellipsizing and the
        // tap-to-open-file-info handler are added only when that child is a TextView.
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
        if (pageController != null) {
            MeetActionHandler mgr = (MeetActionHandler) UserManager.getInstance().getController(page.getBinderId(), "ChatController");
            // If the binder has a chat controller with an event listener, the edit is sent as an
            // EditEvent. Otherwise the shared exporter is released and set up again for this page
            // before its menu is shown.
            if (mgr != null && mgr.getEventListener() != null) {
                mgr.getEventListener().onEvent(null, new EditEvent(commentId, newText));
            } else {
                PageExporter.getInstance().release();
                PageExporter.getInstance().setFileManager((FileManager) pageController);
                PageExporter.getInstance().setActivity(getActivity());
                PageExporter.getInstance().setItem(page);
                // Export is offered only when the page has at least one annotation. pageController
                // must also implement FileManager for these casts.
                boolean isExport = ((FileManager) pageController).getAnnotations(page).size()>0?true:false;
                PageExporter.getInstance().showMenu(true, isExport, commentId, 1);
            }
        }
    }

    @Override
    public void showEmpty() {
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
        Log.i(TAG, "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    @Override
    public void showFileDetail(BinderFile binderFile, String binderFileURL, String pdfPassword) {
        Log.v(TAG, "validatePdfPwd(), path = {}", binderFileURL);
        if (!TextUtils.isEmpty(binderFileURL)) {
            // A return of 0 from open means the file opened with this password. The probe handle
            // is closed before loadFile, and any other result falls back to showFile. An empty or
            // null URL does nothing.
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
        stopFloatingCamera();
        startFullScreenCamera(position);
    }

    @Override
    public void onNextPage() {
        // Without a network connection the method returns and the screen stays. Otherwise the
        // signature-initials screen opens and this activity finishes.
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setObjectId(pageController.getCurrentDocument().getObjectId());
        binderFileVO.setItemId(pageController.getCurrentDocument().getId());

        Bundle extras = new Bundle();
        extras.putParcelable("BinderObjectVO", vq.f_2.c(binderObjectVO));
        extras.putParcelable("BinderFileVO", vq.f_2.c(binderFileVO));
        extras.putBoolean("key_anonymous_sign", binder.isAnonymousSign());

        // The feed sequence from the arguments is passed on, so the signing screen receives the
        // same value, or -1 when none was given.
        extras.putLong("file_page_feed_sequence", actionObjectId);
        ActivityNavigator.startFragmentActivity(AppContext.getContext(), MXSignActivity.class,
                SignatureInitialsFragment.class.getName(), extras);
        getActivity().finish();
    }

    public boolean switchToAnnotationTray2(boolean fromUI) {
        Log.d(TAG, "switchToAnnotationTray(), force={}", fromUI);
        if (actionPanel == null) {
            return false;
        }
        // A call that does not come from the UI only acts when the tool panel is already visible.
        // Otherwise it returns false and changes nothing.
        if (!fromUI && !actionPanel.isToolPanelVisible()) {
            return false;
        }
        if (getPrimaryFragment2() != null) {
            ((ChatListAdapter) pagerAdapter.getPrimaryItem()).clearSelection();
            actionPanel.refreshToolSelection();
            actionPanel.expandToolPanel();
        } else {
            Log.i(TAG, "Primary item is null");
            // Until the primary page exists, the call re-posts itself to the main thread with
            // fromUI set to true, so the retry skips the tool-panel check and runs again on each
            // main-loop pass until a primary item appears. The caller already gets true on the
            // deferred path.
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
        if (getPrimaryFragment2() != null) {
            // If the primary page has unsaved edits and showCancel is set, the edits are saved
            // first and the signature bar is built only after a successful save. On a save error
            // the selection has no visible effect.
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

            // Position 0 builds the bar after a 50 ms delay on the main handler. Every other
            // position builds it right away.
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

    protected MenuItem optionsMenuItem;
    protected MenuItem infoMenuItem;
    private EmojiconAutoMentionedTextView mentionTextView;

    @Override
    public void showDocumentTitle(Document2 doc2, String title) {
        // Any edit in progress on the primary page is cancelled before the signing activity
        // starts.
        getPrimaryFragment2().cancelEdit();

        startActivity(ESignActivity.createIntent(requireContext(), binder.getObjectId(), pageController.getCurrentDocument(), 4));
    }

    public void refreshCurrentPage() {
        ChatListAdapter primaryItem = getPrimaryFragment2();
        if (primaryItem != null) {
            String pageId = primaryItem.getPageId();
            // This does nothing when there is no primary page or when the controller cannot find
            // its page id.
            SignatureElement signatureElement = pageController.findPage(pageId);
            if (signatureElement == null) {
                return;
            }
            selectPage(signatureElement);
        }
    }

    @Override
    public void onCancelClicked() {
        // During a meeting with active audio, a message is shown and no clip permissions are
        // requested.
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
        // Once the permissions are granted, the clip action panel is shown. Request code 20190
        // tags this request.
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

        final Item currentPage = getCurrentPage();
        boolean selecting = false;
        if (currentPage instanceof Page) {
            // Any Page whose type is not 1 counts as selection mode. Items that are not a Page
            // never do.
            int pageType = ((Page) currentPage).getPageType();
            selecting = (pageType != 1);
        }
        return selecting;
    }

    @Override
    public boolean canNavigate() {
        // consumeBackPress works once: the first back check after it is set returns false and
        // clears it, so the next press goes through the normal path.
        if (consumeBackPress) {
            consumeBackPress = false;
            return false;
        }
        // For mandatory reading, a room binder gets the delete dialog and any other binder gets
        // the abort-transaction confirmation.
        if (mandatoryReadVisible) {
            if (binder != null && binder.isRoom()) {
                showDeleteDialog();
            } else {
                showDeleteConfirm(getString(Strings.confirm_abort_transaction));
            }
        } else if (alertDialog == null) {
            oa.b_2 builder = new oa.b_2(requireActivity());
            builder.E(getString(Strings.title_cannot_back));
            builder.o(getString(Strings.dismiss), (dialog, which) -> PageViewFragment2.this.onDismissChoice(dialog, which));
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
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        builder.setTitle(AppContext.getString(Strings.partner_view));
        builder.setPositiveButton(AppContext.getString(android.R.string.ok), this);
        builder.setMessage(AppContext.getString(Strings.please_wait));
        Bundle extras = new Bundle();
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());
        extras.putParcelable("entity", vq.f_2.c(binderPageVO));

        builder.setExtras(extras);
        DialogFragmentBase dialog = builder.build();
        super.showDialog(dialog, "rotate_page_dlg");
    }

    @Override
    public void showDocumentDetail(Document2 doc2) {
        // Title, bottom panel and sign status are updated only after the action panel exists.
        if (actionPanel != null) {
            showTitle(doc2.getName());
            updateBottomPanelForStatus(doc2);
            updateAccordingToSignStatus();
        }
    }

    @Override
    public void showFileMenu(UserBinder userBinder) {
        // The signed event is posted to chat before the completion toast is shown.
        postSignedEventToChat(userBinder, true);
        ActivityNavigator.showToast(AppContext.getContext(), Strings.request_completed);
    }

    protected void updateOptionsMenu(boolean enabled) {
        // Preview binders ignore the tool state. They show idle panels, hide the info item and put
        // an Actions button in the options item, and that button's enabled state follows the
        // argument.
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
        // Tool state 2 turns the options item into a colored Cancel title, and states 1 and 4 into
        // Done. Any other state leaves the menu as it is.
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
                int unselectedTextColor = enabled ? na.a_2.b(requireContext(), Attrs.enabled_text_color, 0) :
                        na.a_2.b(requireContext(), Attrs.disabled_text_color, 0);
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
                int unselectedTextColor = enabled ? na.a_2.b(requireContext(), Attrs.enabled_text_color, 0) :
                        na.a_2.b(requireContext(), Attrs.disabled_text_color, 0);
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
        if (mentionTextView != null) {
            // The mention view's tag must be a Bundle. The touch coordinates are written into it
            // under "x" and "y".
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
        // A null or empty URL is ignored.
        if (!TextUtils.isEmpty(url)) {
            ActivityNavigator.openUri(AppContext.getContext(), Uri.parse(url));
        }
    }

}
