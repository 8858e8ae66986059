package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.binder.view.ToggleListener;
import app.meet.ResultCallback;
import res.Attrs;
import res.Dimens;
import app.config.FeatureFlags2;
import res.Ids;
import res.Layouts;
import config.Strings;
import roster.RosterEvent;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Document2;
import app.model.Element2;
import app.model.Item;
import app.model.Page;
import app.model.UserBinder;
import app.binder.signee.SignFieldView;
import app.binder.signee.ThumbnailAdapter;
import app.util.BinderUtil;
import app.util.MemberListUpdater;
import app.util.PageUtils;
import app.util.SnackbarUtils;
import app.util.UserNameUtil;

import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.page.ChatListAdapter;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import filepicker.FileSelectFragment;

import java.util.ArrayList;
import java.util.List;

import mention.MentionAdapter;
import selection.PageSelectionListener;
import annotation.AnnotationManager;
import drawing.ToolType;
import storage.StorageMonitor;
import app.config.FeatureFlags;
import event.BusEvent;
import flow.AnnotationFlow;
import app.core.AppContext;
import core.CoBrowseTabListener;

public class PageViewFragment2 extends PageViewFragment implements AnnotationToolListener, ToggleListener, FileBrowserView,
        ThumbnailAdapter.SelectionListener, StorageMonitor.StorageListener, FloatingWindowService.FloatingWindowListener,
        PageSelectionListener, AnnotationLayer.AnnotationLayerListener {
    private static final String TAG = "PageView";

    /**
     * This Handler is bound to the looper of the thread that constructs the fragment, and all
     * posts here run on that thread.
     */
    private final Handler handler = new Handler();

    protected MenuItem optionsMenuItem;

    private MentionAdapter mentionAdapter;
    private boolean fullScreenCamera = false;
    private LinearLayout annotationContainer;
    protected LinearLayout dragContainer;
    private SignFieldView initialsButton;
    private SignFieldView cancelAction;
    protected PageDetailActionPanel actionPanel;
    private View overlayView;
    private boolean editMode = false;

    private FileBrowserPresenter pageController;
    private StorageMonitor storageMonitor;
    private View anchorView;

    private boolean mandatoryReadVisible = false;
    private boolean fromTransactionOverview = false;
    /**
     * Both fields start at -1 until a value is assigned.
     */
    private long actionObjectId = -1;
    private int pageIndex = -1;

    /**
     * Sets the action panel buttons for the shown item. The checks run in priority order, and each
     * early return (cover, workflow mock, call, null item, mode 3) leaves every later rule
     * unapplied, so reordering them changes which buttons survive.
     */
    protected void updateButtons(final Item item) {
        if (actionPanel == null) {
            return;
        }

        boolean isCoverPage = binder.getCoverPath();
        if (isCoverPage) {
            actionPanel.hideClipFlipper();
            actionPanel.setViewOnly(true);
            return;
        }
        if (isWorkflowStepMock()) {
            actionPanel.hideClipFlipper();
            return;
        }
        // During a call, annotation, close, rearrange, laser and sign are all switched off.
        // Nothing later in this method runs to turn them back on.
        if (binder.hasMxCall()) {
            actionPanel.setAnnotationButtonVisible(false);
            actionPanel.setCloseButtonEnabled(false);
            actionPanel.setPageRecButtonEnabled(false);
            actionPanel.updateLaserPointer(false, false);
            actionPanel.setSignButtonVisible(false);
            return;
        }
        if (binder.getSocialType()) {
            actionPanel.setSignButtonHidden(true);
        }
        // The signer info is read before the null-item check. Below, it narrows previewability and
        // signability for pages.
        RosterEvent docSigner = null;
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
        if ((item instanceof Document2) || pageController.getCurrentDocument() != null) {
            // Mode 3 disables almost every button and returns, so the preview, laser and rearrange
            // rules below cannot re-enable them. Close stays possible only when the flag is on and
            // canSign holds.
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

        // Preview-only files never get close enabled. Other items follow canSign, so channel-type
        // binders never get it.
        if ((item instanceof BinderFile) && ((BinderFile) item).isPreviewOnly()) {
            actionPanel.setCloseButtonEnabled(false);
        } else {
            actionPanel.setCloseButtonEnabled(canSign());
        }

        boolean isPreviewable = false;
        boolean isFileBacked = false;
        boolean isUrl = false;
        boolean docSignable = false;
        if (item instanceof Page) {
            Page page = (Page) item;
            // Page type 20 is gated by canSignDocument and other pages by canEditPages. When a
            // signer record exists, both must also pass the preview check. For example, if
            // canEditPages is true but docSigner.isAllowed() is false, docSignable ends up false.
            docSignable = (page.getPageType() == 20)
                    ? canSignDocument() : canEditPages();
            if (docSigner != null) {
                isPreviewable = PageUtils.isPreviewable(page) && docSigner.isAllowed();
                docSignable = isPreviewable && docSignable;
            }
            isFileBacked = PageUtils.isFileBacked(page);
            isUrl = PageUtils.isUrl(page);
        }

        // For non-Page items all these flags stay false, so both laser states are off and the
        // annotation button is hidden.
        actionPanel.updateLaserPointer(docSignable && !annotationHidden, isReadOnly && isFileBacked);
        actionPanel.setAnnotationButtonVisible(isReadOnly && isUrl);

        // A forced rearrange state is left as is here. Later checks can still switch it off.
        if (!actionPanel.isPageRecButtonForced()) {
            actionPanel.setPageRecButtonEnabled(canShowRearrange());
        }

        // Pages that are not previewable yet collapse the panel when it is open
        if (item instanceof Page && !PageUtils.isPreviewable((Page) item)) {
            if (isOpened()) {
                actionPanel.collapsePanel();
            }
        }
        // A missing annotation lock disables rearrange even when it is forced or canShowRearrange
        // returned true above. That is why this runs after the forced check.
        if (item instanceof Page) {
            if (!pageController.isAnnotationLocked((Page) item)) {
                actionPanel.setPageRecButtonEnabled(false);
            }
        } else if (item instanceof BinderFile) {
            if (!pageController.isAnnotationLocked(((BinderFile) item).getPage())) {
                actionPanel.setPageRecButtonEnabled(false);
            }

            // With this flag off, every BinderFile loses the close button, overriding the canSign
            // result set earlier.
            if (!FeatureFlags.get().isEnabled(FeatureFlags2.enable_comment_on_non_preview_file)) {
                actionPanel.setCloseButtonEnabled(false);
                Log.w(TAG, "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
            }
        }

        // The panel is expanded or toggled only when the mode is not 1, 2 or 4. In edit mode it is
        // expanded, so repeated calls do not collapse it the way toggling would.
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

    private PopupWindow actionPopup;

    public void showActionPopup() {
        // When status is false, a confirmation dialog replaces the popup. Confirming refreshes the
        // view, goes back and then leaves fullscreen, in that order.
        if (!binder.getStatus()) {
            new oa.b_2(requireActivity())
                    .r(Strings.action_dialog_title)
                    .g(Strings.action_dialog_message)
                    .b(false)
                    .setNegativeButton(Strings.action_dialog_negative, null)
                    .setPositiveButton(Strings.action_dialog_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pageController.refreshView();
                                    onBackClicked(null);
                                    setFullscreen(false);
                                }
                            }).t();
            return;
        }

        // showPopupMenu may return null, in which case nothing is shown. Otherwise the popup sits
        // at the bottom center, relative to the popup_anchor view.
        actionPopup = AndroidUtils.showPopupMenu(getHostActivity(), this);
        if (actionPopup != null) {
            actionPopup.showAtLocation(rootView.findViewById(Ids.popup_anchor), Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onFolderSelected(BinderFile folderObject) {
        // The primary fragment is notified only if present. The controller is always told the file
        // closed when it exists.
        ChatListAdapter fragment = getPrimaryFragment2();
        if (fragment != null) {
            fragment.onFolderSelected(folderObject);
        }

        if (pageController != null) {
            pageController.onFileClosed(folderObject);
        }
    }

    /**
     * The drag container and selection menu are hidden first, and the primary fragment stops
     * taking input, before the route is chosen.
     */
    @Override
    public void setDocumentSelected(Document2 docObject, boolean isNew) {
        if (dragContainer != null) {
            dragContainer.setVisibility(View.GONE);
        }
        hideSelectContextMenu2();
        ChatListAdapter fragment = getPrimaryFragment2();
        if (fragment == null) {
            Log.w(TAG, "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            fragment.setInteractive(false);
        }

        // There are three outcomes. A social-type binder posts bus event 217 and goes back. A
        // binder with status true sends the co-browse broadcast through x0.a_2 and goes back.
        // Otherwise the document is opened and the pager adapter is reattached.
        if (binder.getSocialType()) {
            BusEvent event = new BusEvent(217);
            kq.c_2.c().j(event);
            onBackClicked(null);
        } else {
            if (binder.getStatus()) {
                Intent intent = new Intent(CoBrowseTabListener.BROADCAST_ACTION);
                x0.a_2.b(getContext()).d(intent);
                onBackClicked(null);
            } else {
                BinderNavigator.openDocument(getContext(), binder, docObject, false);
                // Posting defers the adapter reset until the current message finishes, which is
                // after the navigation call has returned.
                handler.post(this::setPagerAdapter);
            }
        }
    }

    /**
     * This returns without feedback when there is no connection. The primary fragment must exist
     * here, because it is used without a null check.
     */
    public void doneSelectedElement(final View view) {
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }

        ChatListAdapter fragment = getPrimaryFragment2();
        // While an upload is running, confirmation waits for finishSelection. On error the
        // progress is hidden and close() shows the error toast instead of confirming.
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

        final Document2 curDoc = pageController.getCurrentDocument();
        // The dialog appears only when the mandatory-read flag is set or the item is the very same
        // object as the current document (reference comparison).
        if (!mandatoryReadVisible && (curDoc == null || curDoc != item)) {
            return;
        }
        new oa.b_2(requireContext())
                .r(Strings.page_options_title)
                .g(Strings.page_options_message)
                .b(false).setPositiveButton(Strings.page_options_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, bus event 222 is posted before the host activity finishes.
                        kq.c_2.c().j(new BusEvent(222));
                        getHostActivity().finish();
                    }
                }).t();
    }

    /**
     * The files list must be non-null. Items are flattened in file order. The pager is cleared
     * before the new items are set, and the position resets to 0 even when the result is empty.
     */
    @Override
    public void showFiles(List<BinderFile> files) {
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
        return PageUtils.isWebRoot(getCurrentPage());
    }

    public void updatePage(final Page pageObject) {
        // A missing controller or page makes this a no-op.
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
        // This advances only when a following page exists. With 5 pages and the current index at
        // 4, it logs instead. The primary fragment is told before the pager moves.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryFragment2().onNextPage();
            pager.setCurrentItem(pager.getCurrentItem() + 1);

        } else {
            Log.e(TAG, "onNextPage: No next page available");
        }
    }

    /**
     * The fragment must have an arguments bundle. A missing key reads as false.
     */
    private boolean isWorkflowStepMock() {
        Bundle args = getArguments();
        return args.getBoolean("workflow_step_object_mock", false);
    }

    private void setPagerAdapter() {
        pager.setAdapter(pagerAdapter);
    }

    private static void checkPermissions() {
        Context context = AppContext.getInstance();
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

    /**
     * Binders of channel type never allow this.
     */
    private boolean canSign() {
        return (!BinderUtil.hasChannelType(binder));
    }

    private void setPagerTopMargin() {
        // This cast requires the pager to sit inside a LinearLayout, or it throws.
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
        // storageMonitor must already be created, because it is used without a null check.
        storageMonitor.stop();
    }

    @Override
    public void onFooterClicked(View view) {
        AnnotationFlow annotationFlow = AnnotationFlow.getInstance();
        annotationFlow.onFooterTapped();
    }

    public String getSignerDisplayName() {
        return BinderUtil.getBinderDisplayTitle(binder.getRrule());
    }

    @Override
    public void hideProgress() {
        ActivityNavigator.showMessageRes(AppContext.getInstance(), Strings.hide_progress_message);
    }

    @Override
    public void updateSigner() {
        // The work runs later on the handler thread, so the host activity may be gone by then.
        // Hence the check before touching views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getHostActivity() == null) {
                    Log.w(TAG, "updateSigner: activity destoryed!");
                    return;
                }

                String signeeName = UserNameUtil.getPlainName(AnnotationManager.getInstance().getSigner().getMember());
                // If the member's plain name is null or empty, the signer name from the annotation
                // manager is used instead.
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
        ActivityNavigator.showMessageRes(AppContext.getInstance(), Strings.file_info_message);
    }

    @Override
    public void showToast(int warningCode, String info) {
        ActivityNavigator.showMessageRes(AppContext.getInstance(), Strings.show_toast_message);
    }

    @Override
    public void onLoadMore() {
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
        updateTitleForItem(getCurrentPage());
    }

    @Override
    public void onClearRequested() {
        actionPanel.lockTools();
    }

    @Override
    public boolean onTextEntered(String text) {
        return pageController.isPageSaved(text);
    }

    @Override
    public void showFileOptions(BinderFile file) {
        super.showProgress();
    }

    public void setPageId(long pageId) {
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
        // This is false both when no monitor exists and when it is not ready.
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
        Toast.makeText(getContext(), Strings.error_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(int warningCode, String info) {

    }

    @Override
    public int getBrandingColor() {
        return na.a_2.b(requireContext(), Attrs.branding_color, 0);
    }

    @Override
    public String getInitialsPath() {
        return pageController.getTitle();
    }

    @Override
    public String getSignaturePath() {
        return pageController.getOwnerName();
    }

    @Override
    public void onHighlightClicked(View view) {
        AnnotationFlow annotationFlow = AnnotationFlow.getInstance();
        annotationFlow.onHighlightTapped();
    }

    @Override
    public void onSaveClicked(View view) {

    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        SnackbarUtils.showSnackbarRes(anchorView, enabled ? Strings.save_enabled_message : Strings.save_disabled_message, 0);
    }

    @Override
    public void highlightPage(Item docObject) {
        applyItemToController(docObject);
    }

    @Override
    public void onToolSelected(int tool) {
        // The primary fragment must exist, because it is dereferenced directly.
        ChatListAdapter listener = getPrimaryFragment2();
        listener.selectTool(tool);
    }

    @Override
    public void showDocumentOptions(final Document2 doc) {
        new oa.b_2(requireActivity())
                .b(false)
                .r(Strings.document_options_title)
                .g(Strings.document_options_message)
                .setPositiveButton(Strings.document_options_confirm, (dialog, which) -> onCancelClicked(dialog, which)).t();
    }

    @Override
    public void showInfo(int warningCode, String info) {

    }

    @Override
    public void onUndoClicked(View view) {

    }

    @Override
    public void showSignees(List<BinderUser> signees) {
        MemberListUpdater.reloadBots2(mentionAdapter, signees);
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

}
