package com.belrazo.binder.ui.pageview;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.SigningRequest;
import app.model.UserBinder;

import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.binder.view.PageTouchArgs;
import app.binder.view.ToggleListener;

import app.config.AppServices;
import app.config.ColorRes;
import app.config.DimenRes;
import app.config.LayoutRes;
import core.PluralRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.ResultCallback;
import fileinfo.FileInfoFragment;
import app.sign.decline.SignStatusFragment;
import app.binder.signee.ThumbnailAdapter;
import app.util.BinderUtil;
import util.ItemPermissions;
import app.util.ItemUtils;
import app.util.PageUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import app.meet.SessionManager;
import annotation.AnnotationManager;
import app.chat.ChatBinderRef;
import com.belrazo.binder.ui.chat.ChatController;
import livechat.ClientDelegate;
import user.UserManager;
import config.AnnotationConfig;
import app.core.AppContext;
import dialog.AlertDialogBuilder;
import esign.WillSubmitESignListener;
import folder.SelectFolderFragment;
import mandatory.MandatoryReadAttachmentVO;
import parcel.ParcelUtils;
import selectbinder.SelectBinderFragment;
import selection.PageSelectionListener;
import storage.StorageMonitor;
import color.ColorUtils2;

import java.io.File;
import java.io.IOException;

/**
 * Page viewer fragment
 */
public class PageViewFragment2 extends PageViewFragment implements AnnotationToolListener, ToggleListener,
        FileBrowserView, ThumbnailAdapter.SelectionListener, StorageMonitor.StorageListener,
        FloatingWindowService.FloatingWindowListener, PageSelectionListener, AnnotationLayer.AnnotationLayerListener {

    protected MenuItem optionsMenuItem, infoMenuItem;

    private AnnotationConfig binderSession;
    private ConstraintLayout progressContainer;
    private TextView progressText;
    private TextView progressCountView;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton confirmButton;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, and
     * posted runnables run there.
     */
    private final Handler mainHandler = new Handler();
    private boolean editMode = false;
    private View bottomPanel;
    private TextView mandatoryReadHint;
    private Button actionButton;
    private boolean mandatoryReadVisible = false;
    private MandatoryReadAttachmentVO annotationHelper2;

    protected PageDetailActionPanel actionPanel;
    protected ActionBar actionBar;
    private FileBrowserPresenter pageController;

    private boolean fromTransactionOverview = false;
    /**
     * A value of -1 marks the ID and index as not yet set.
     */
    private long actionObjectId = -1L;
    private int pageIndex = -1;

    private void handleItemAction(int id) {
        switch (id) {
            case -10:
                openCurrentFileInfo();
                break;
            case 13:
                shareCurrentFile();
                break;
            case 0:
                applyItemToController(getCurrentPage());
                break;
            case 1: {
                Item item = getCurrentPage();
                BinderFile parent = null;
                // Pages resolve to their parent file and files are used as-is. Any other item
                // leaves null, which copyFileToFolder ignores.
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
                AppServices.openFileLink(binder.getId(), this.actionObjectId, null);
                break;
            case 18: {
                Item item = getCurrentPage();
                BinderFile parent;
                if (item instanceof Page) {
                    parent = ((Page) item).getFile();
                } else {
                    parent = (BinderFile) item;
                }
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
                // Unlike the copy and move cases, an unresolved file is logged and the action
                // stops here. ID 19 passes type 10 and ID 20 passes type 20.
                if (parent == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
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
                        // The intent starts only with a host context and an activity able to
                        // handle VIEW for the URL. This avoids ActivityNotFoundException when
                        // nothing can open it.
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

    private void stopFullScreenCamera(boolean refreashView) {
        Log.i("PageView", "stopFullScreenCamera");
        if (actionPanel != null) {
            // Panel failures are caught and printed, so the camera view is still cleared
            // afterwards.
            try {
                actionPanel.stopFullscreenCamera(refreashView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        setCameraView(null);
    }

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
                // A document with a primary preview goes through the permission dialog first.
                // Otherwise it is signed directly.
                if (ItemUtils.hasPrimaryPreview(pageController.getCurrentDocument()))
                    showPermissionDialog();
                else {
                    performSign(false);
                }
                break;
            case 12: {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.copyFrom(pageController.getCurrentDocument());
                fileVO.setSignFile(true);
                // The fragment's arguments are copied into a new Bundle, so the extra entries
                // never land in this fragment's own arguments.
                Bundle args = new Bundle(getArguments());
                args.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO));
                UserBinderVO boardVO = new UserBinderVO();
                boardVO.copyFrom(binder.getUserBoard());
                args.putParcelable("UserBinderVO", ParcelUtils.wrap(boardVO));
                ActivityNavigator.startFragment(getContext(), BinderNavigator.getStackId(8), SignStatusFragment.class, args);
                break;
            }
            case 17:
                AppServices.openFileLink(binder.getId(), this.actionObjectId, null);
                break;
            case 18: {
                Document2 doc = pageController.getCurrentDocument();
                // TextUtils.isEmpty treats a null transaction id as empty.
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
     * Never for a channel-type binder. Otherwise it needs the busy check below and the session's
     * sign flag.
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
     * The work is posted to the handler, so it runs later on the handler's thread. Modes 2 and 4
     * differ only in the toast flag, and other modes do nothing.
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
     * An inactive binder, a closed office or a pending office sign always hide the panel. A
     * user-type binder shows it without consulting the session feature flag.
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

    private void showPopupMenu(View v, boolean checkCameraRelatedItems) {
        Document2 doc = pageController.getCurrentDocument();
        ItemPermissions flow = new ItemPermissions(binder, pageController.isOpened());
        BinderUtil.getEarliestFileTime(binderSession);

        PopupMenu pm = new PopupMenu(getHostContext(), v);
        Menu menu = pm.getMenu();

        // Info (-10) and create (12) are always listed. Edit and sign depend on the preview type
        // and permissions. These IDs must match the cases in handleSignMenuItem.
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
        pm.g();
    }

    /**
     * Reports the controller's busy state, and false when there is no controller.
     */
    private boolean isSignSessionActive() {
        FileBrowserPresenter ctrl = pageController;
        if (ctrl != null) {
            return ctrl.isBusy();
        }
        return false;
    }

    /**
     * Stops when there is no network. If the primary fragment is signing, progress is shown while
     * the sign session is ensured. On error, progress is hidden and the fragment is closed.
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

    private void setSignMenuEnabled(boolean enabled) {
        if (enabled) {
            if (optionsMenuItem != null) {
                optionsMenuItem.setEnabled(true);
                actionBar.y(true);
                Drawable drawable = AppContext.getDrawable(ResourceIds.ICON_OPTIONS);
                // Multiplying by BLACK zeroes every colour channel, so LightingColorFilter paints
                // each pixel in the added colour while keeping the icon's alpha. This tints the
                // icon solid with the theme colour.
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ColorUtils2.getColor(requireContext(), ColorRes.ICON_COLOR, 0)));
                actionBar.x(drawable);
                optionsMenuItem.setActionView(null);
            }
        } else {
            if (optionsMenuItem != null) {
                optionsMenuItem.setEnabled(false);
                actionBar.y(false);
                Drawable drawable = AppContext.getDrawable(ResourceIds.ICON_OPTIONS);
                // An alpha of 26 out of 255 leaves the disabled icon at about 10% opacity.
                drawable.setAlpha(26);
                drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ColorUtils2.getColor(requireContext(), ColorRes.ICON_DISABLED_COLOR, 0)));
                actionBar.x(drawable);
                // While the item is disabled, a progress layout replaces its icon. Enabling sets
                // the action view back to null to remove it.
                optionsMenuItem.setActionView(LayoutRes.PROGRESS_LAYOUT);
            }
        }
    }

    /**
     * Does nothing without a controller. A sign needs pending changes, and those changes must
     * report as saved. Otherwise the matching alert is shown. Progress is hidden here only on the
     * alert paths.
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
     * Branch order matters. A personal binder always enables the menu. An anonymous board sets the
     * current user before its check. Elsewhere, a pending, unsubmitted self signee at status 20
     * decides the panel by canShowActionPanel.
     */
    private void updateBottomPanelForStatus(Document2 doc) {
        if (binder.isPersonal()) {
            updateOptionsMenu(true);
            return;
        }
        if (binder.isAnonymousBoard()) {
            AnnotationManager.getInstance().setCurrentUser(AppContext.getCurrentUser());
            if (canSignPageActive()) {
                updateOptionsMenu(true);
            } else if (doc.getStatus() == 30
                    || doc.getStatus() == 40
                    || doc.getStatus() == 0
                    || doc.getStatus() == 20) {
                actionPanel.setClipContainerVisible(false);
                updateMenuVisibility();
            }
        } else if (doc.getFirstPendingSignee() != null && !doc.getFirstPendingSignee().isSubmitted()
                && doc.getFirstPendingSignee().getActor().isSelf()
                && doc.getStatus() == 20) {
            actionPanel.setClipContainerVisible(canShowActionPanel());
            updateMenuVisibility();
        } else {
            Log.i("PageView", "status===" + doc.getStatus());
            // Statuses 30, 40 and 0 always hide the panel. Status 20 hides it only when the first
            // pending signee is someone else or has already submitted. Any other status leaves the
            // panel as it is.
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
     * Posts only for the user's own signature, and only when the chat controller and its binder
     * reference exist.
     */
    private void postSignedEventToChat(UserBinder userBinder, boolean signedByMe) {
        ChatController chatController = (ChatController) UserManager.getInstance().getComponent(binder.getUserBoard().getBoardId(), "ChatController");
        if (chatController != null && chatController.getChatBinderRef() != null && signedByMe) {
            chatController.getChatBinderRef().addBinderRef(new ChatBinderRef(userBinder));
        }
    }

    /**
     * If a name listener is registered and skip is false, the flow is handed to the listener with
     * the anchor and sign flag, and nothing else runs here.
     */
    private void onSignConfirmAction(View anchor, final boolean skip, boolean sign, String name) {
        WillSubmitESignListener<String> listener = ((ClientDelegate) AppServices.getClient()).getNameListener();
        if (listener != null && !skip) {
            Log.d("PageView", "onSignConfirmAction: WillSubmitESignListener triggered");
            listener.submit(anchor, "", new PageTouchArgs(this, anchor, sign));
            return;
        }
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", skip, sign);
        // With sign set, the current signing item is renamed with the given name. A Page is
        // resolved to its document first.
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
            // Without sign, the signature is submitted right away when skip is true. Otherwise it
            // is submitted only after the user confirms the dialog.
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
        int pageIndex = pager.getCurrentItem();
        int pageCount = pagerAdapter.getCount();
        Item item = pagerAdapter.getItem(pageIndex);
        if (item instanceof Page) {
            BinderFile file = ((Page) item).getFile();
            if (file != null && file.getPageCount() > 0) {
                // For a Page inside a multi-page file, the pager position and item count are
                // replaced by the position within that file. The third page of a 5-page file shows
                // as 3 of 5, wherever it sits in the pager.
                pageIndex = file.getPages().indexOf(item);
                pageCount = file.getPageCount();
            }
            actionPanel.setPaginationVisible(true);
        } else {
            actionPanel.setPaginationVisible(false);
        }

        int panelHeight;
        if (AnnotationManager.getInstance().getMode() == 2) {
            panelHeight = AppContext.getDimenPixelSize(DimenRes.SIGN_PANEL_HEIGHT);
        } else if (AnnotationManager.getInstance().getMode() == 1) {
            panelHeight = AppContext.getDimenPixelSize(DimenRes.PHONE_PANEL_HEIGHT);
        } else {
            // Outside modes 1 and 2, the title offset is the bottom panel's measured height, but
            // only while that panel is shown. Otherwise it is 0.
            panelHeight = bottomPanel != null && bottomPanel.isShown() ? bottomPanel.getMeasuredHeight() : 0;
        }

        // The index is shown 1-based. The boolean is true unless there is exactly one page.
        actionPanel.setPageTitle(getString(StringRes.WORKFLOW_PANEL_PAGE_INDEX, pageIndex + 1, pageCount), pageCount != 1, panelHeight);
        // Page navigation is updated only when the controller has a current document.
        if (pageController.getCurrentDocument() != null) {
            actionPanel.updatePageNavigation(pageIndex, pageCount);
        }
    }

    private void copyFileToFolder(BinderFile file) {
        // A null file does nothing. A read-only controller opens the binder picker. Otherwise the
        // folder picker opens with the user board and the jump flag.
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
            // A negative signed count is clamped to 0. For example, 5 elements with 2 signed gives
            // 3 pending.
            if (currentSignedCount < 0) {
                currentSignedCount = 0;
            }
            int totalSignableCount = mySignee.getElementsCount();
            int pending = totalSignableCount - currentSignedCount;
            if (progressText != null) {
                progressText.setText(getResources().getQuantityString(PluralRes.PENDING_SIGNATURES, pending, pending));
            }

            int currentPosition = pageController.getPageCount();
            // This total is the pending signature count, not the document's page count.
            int totalPage = pending;

            if (progressCountView != null) {
                progressCountView.setText(AppContext.getString(StringRes.PAGE_PAGE_COUNT2, currentPosition, totalPage));
            }
            if (progressIndicator != null) {
                // The maximum is the pending count scaled by 100, so 3 pending gives a maximum of
                // 300.
                progressIndicator.setMax(totalPage * 100);
                if (currentPosition == 0) {
                    // With no position and nothing pending, the bar is reset to 100 out of 100 so
                    // it shows as full rather than empty.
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
                // The button reads Confirm only when the position reaches the pending count.
                // Otherwise it reads Send.
                if (currentPosition == totalPage) {
                    confirmButton.setText(AppContext.getStringValue(StringRes.CONFIRM));
                } else {
                    confirmButton.setText(AppContext.getStringValue(StringRes.CHAT_SEND));
                }
            }
        }
    }

    private String createVideoNoteFile() {
        // The name embeds the current milliseconds, e.g. note1234.mp4 under record. Two calls in
        // the same millisecond share a path, and the existing file is reused.
        String fileName = "record/note" + System.currentTimeMillis() + ".mp4";
        File tempFile = new File(AppContext.getStorage().getRecordDir(), fileName);
        if (!tempFile.exists()) {
            // Parent directories and an empty file are created when missing. An IOException is
            // only printed, and the path is returned anyway.
            tempFile.getParentFile().mkdirs();
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempFile.getAbsolutePath();
    }

    private void openCurrentFileInfo() {
        Item item;
        // In mode 3 the controller's document is shown. Otherwise the current page is shown,
        // resolved to its file.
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
                // The sign-file flag is true only when the item is a Document2.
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
     * Returns at once if any of the three bar views is absent. The attachment data is read from
     * the arguments on the first visible call and then cached.
     */
    private void updateMandatoryReadBar(int pendingCount) {
        if (bottomPanel == null || actionButton == null || mandatoryReadHint == null) return;
        bottomPanel.setVisibility(mandatoryReadVisible ? View.VISIBLE : View.GONE);
        if (mandatoryReadVisible) {
            if (annotationHelper2 == null) {
                annotationHelper2 = (MandatoryReadAttachmentVO) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
            }
            actionButton.setText(annotationHelper2.actionText);
            if (annotationHelper2.showDescription) {
                mandatoryReadHint.setVisibility(View.VISIBLE);
            } else {
                mandatoryReadHint.setVisibility(View.GONE);
            }
            // The button is enabled when reading everything is not required or nothing is pending.
            // Otherwise it is disabled, and the hint shows the not-read message plus the plural
            // count, e.g. the plural form for 3 when 3 are pending.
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
}
