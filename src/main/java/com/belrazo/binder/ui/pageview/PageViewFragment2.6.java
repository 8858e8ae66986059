package com.belrazo.binder.ui.pageview;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageFragment;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.binder.view.ToggleListener;
import app.core.AppContext;
import annotation.AnnotationManager;
import drawing.ToolType;
import app.element.ElementInfo;
import event.BusEvent;
import app.flow2.FileMenuOptions;
import app.util.DownloadHelper;
import app.util.TransactionHelper;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SigningRequest;
import selection.PageSelectionListener;
import presenter.FileBrowserPresenterImpl;
import app.config.ArrayRes;
import app.config.DimenRes;
import app.config.IdRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.binder.signee.SignFieldView;
import app.binder.signee.ThumbnailAdapter;
import signing.ElementUtils;
import storage.StorageMonitor;

import java.util.List;

/**
 * Page viewer that adds annotation tools, comment input, draggable sign fields and the signing
 * flow on top of PageViewFragment.
 */
public class PageViewFragment2 extends PageViewFragment implements
        FileBrowserView, AnnotationToolListener, ToggleListener, ThumbnailAdapter.Listener,
        StorageMonitor.Listener, FloatingWindowService.Callback, PageSelectionListener,
        AnnotationLayer.Callback {

    protected PageDetailActionPanel actionPanel;
    protected LinearLayout dragContainer;
    private PopupWindow actionPopup;
    private FileBrowserPresenter pageController;
    private LinearLayout annotationContainer;
    private FileMenuOptions annotationHelper2;
    private View commentContainer;
    private EmojiconAutoMentionedTextView mentionTextView;
    private SignFieldView pageLoader;
    private int pendingIndex;
    private int pageIndex = -1;
    private StorageMonitor cameraPresenter;
    private boolean fromTransactionOverview = false;
    private LinearProgressIndicator progressBar;
    private ConstraintLayout progressContainer;
    private boolean isDragging;
    protected ThumbnailAdapter eventHandler;
    private SignFieldView initialsButton;
    private SignFieldView cancelAction;
    private SignFieldView dateButton;
    private SignFieldView checkboxButton;
    protected String[] fillColors;
    private String[] strokeColors;
    private Item currentPage;
    private long actionObjectId = -1;
    private boolean panelShown;
    private final Handler mainHandler = new Handler();

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        actionPanel.updateLayout();
    }

    @Override
    public float getSignBarHeight() {
        // The bar counts toward layout height only while visible. Otherwise it reserves no space.
        if (progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
            return progressContainer.getHeight();
        }
        return 0;
    }

    @Override
    public float getToolBarHeight() {
        // The toolbar likewise contributes its height only while it exists and is visible.
        if (actionPanel.getToolbar() != null && actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
            return actionPanel.getToolbar().getHeight();
        }
        return 0;
    }

    public void signFrom(Document2 document2) {
        // With no network, nothing changes: no fullscreen, no settings and no file selection.
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }
        setPagerTopMargin();
        setFullscreen(true);
        initSignatureSettings();
        onSignFileSelected(document2);
        // Posted so that it runs after the current call returns, once the margin, fullscreen and
        // file-selection changes above have been applied.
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
        // This only acts while the panel is shown and the current item is a Page. The host
        // activity is finished after the broadcast.
        if (panelShown) {
            Item item = getCurrentPage();
            if (item instanceof Page) {
                ((FileBrowserPresenterImpl) pageController).prepareWhiteboard((Page) item);
                Intent i = new Intent("com.belrazo.temp.whiteboard");
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.copyFrom((Page) item);
                i.putExtra("pager", vq.f_2.c(pageVO));
                x0.a_2.b(getContext()).d(i);
                getHostActivity().finish();
            }
        }
    }

    @Override
    public void showCommentInput(float tapX, float tapY) {
        // While a clip is showing, a tap dismisses the clip on an image page and never opens
        // comment input.
        if (actionPanel != null && actionPanel.isClipShowing()) {
            if (getPrimaryFragment2().getContentFragment() instanceof ImagePageFragment) {
                ((ImagePageFragment) getPrimaryFragment2().getContentFragment()).dismissClip();
            }
            return;
        }
        Bundle params = new Bundle();
        // Without a binder the bundle stays empty, but the input is still shown.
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
            // The binder id, page id and tap point travel with the text view as its tag.
            mentionTextView.setTag(params);
            ActivityNavigator.showSoftKeyboard(getHostActivity(), mentionTextView);
        }
    }

    @Override
    public void onPageShown() {
        AndroidUtils.lockOrientation(true, getHostActivity());
        if (actionPanel != null) {
            actionPanel.enterAnnotationMode();
        }
        // The shown page is cached when it appears.
        currentPage = getCurrentPage();
    }

    public void signNow(Document2 document) {
        onSignFileSelected(document);
        signFrom(document);
    }

    @Override
    public void onClearAll() {
        if (getPrimaryFragment2() != null) {
            getPrimaryFragment2().clearAnnotations(true);
        }
    }

    @Override
    public void enableSave() {
        // The event is posted before closing, and closing happens whatever the listeners do.
        kq.c_2.c().j(new BusEvent(233));
        onCloseClicked(null);
    }

    @Override
    public void onToggleClicked(View view, boolean selected) {
        // The view id is the key into actionPanel.toolMap, through onPageSelected3.
        if (selected) {
            onPageSelected3(view.getId());
        } else {
            PageFragment page = getPrimaryFragment2();
            // Turning off the laser pointer also clears annotations.
            if (page != null && page.getCurrentTool() == ToolType.LaserPointer) {
                onClearAll();
            }
        }
    }

    @Override
    public void showFileLink(String s, String title, BinderFile file) {
        DownloadHelper.download2(getHostActivity(), Uri.parse(s.toString()), title);
        TransactionHelper.onFileOpened(file);
    }

    @Override
    public void showSignDocument(Document2 document2) {
        BinderObjectVO obj = new BinderObjectVO();
        obj.copyFrom(new Room(document2.getBinderId()));
        BinderFileVO binderFile = new BinderFileVO();
        binderFile.copyFrom(document2);
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", vq.f_2.c(obj));
        args.putParcelable("BinderFileVO", vq.f_2.c(binderFile));
        args.putBoolean("key_sign_now", true);

        ActivityNavigator.showFragment(requireActivity(), BinderNavigator.getTargetActivity(8),
                SignatureInitialsFragment.class.getName(), args,
                SignatureInitialsFragment.class.getSimpleName());
        // The current screen closes once the signing screen has been launched.
        onCloseClicked(null);
    }

    @Override
    public void showNotice(int docId, String docName) {
        // Confirm opening the web editor
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getHostActivity());
        int msgTxtId = StringRes.open_web_editor;
        builder.setMessage(getResources().getString(StringRes.web_editor_confirm_message));

        // The confirmation text doubles as the positive button label, and this fragment handles
        // the click.
        builder.setPositiveButton(msgTxtId, this);
        builder.show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onPageSelected2(final int position) {
        Log.i("PageView", "onPageSelected() called with: position = {}", position);
        super.onPageSelected2(position);
        updateActionPanel();

        hideSelectContextMenu2();
        Item item = null;
        if (pagerAdapter != null) {
            Log.i("PageView", "onPageSelected: count={}", pagerAdapter.getPageCount());
            item = pagerAdapter.getPageAt(position);
            // A file that has not yet been expanded, or a missing item, hides the edit tools.
            // Moving to a page while editing ends the edit through onDoneClicked.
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
            // In mode 3 the sign button's visibility is left as it was.
            if (AnnotationManager.getInstance().getMode() != 3) {
                actionPanel.setSignButtonVisible(!binder.isReadOnly() && canOpenCamera());
            }

            // This runs after the visibility update, so a binder with signing disabled always ends
            // up hiding the button.
            if (binder.isSignDisabled()) {
                actionPanel.setSignButtonHidden(true);
            }
        }

        // These defaults show "1 of 1" when the page has no file. A file reporting 0 pages skips
        // the pagination update entirely.
        int count = 1;
        int page = 1;
        if (actionPanel != null) {
            if (!actionPanel.hasFloatingCamera()) {
                if (item instanceof Page) {
                    Page p = (Page) item;
                    // Page type 1 never shows pagination, but the count text below is still
                    // refreshed.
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
                    // An existing selection is set again rather than replaced by the shown page.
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
                    // The second argument is true only for files with more than one page.
                    actionPanel.updatePagination(getString(StringRes.page_of_pages, page, count), count != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }

        // Deferred so the pager has settled its primary fragment. By then the activity may be
        // gone, and that case returns without doing anything.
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
                    // Edit tools are not shown over an open clip.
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
            @Override
            public void run() {
                // Replace a neighbouring multi-page file with its pages
                int p = position;
                boolean changed = false;
                int index = position - 1;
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

                // This uses the original position plus one. Expanding the item after the current
                // one does not move the current page, so p is left alone here.
                index = position + 1;
                // The bound is checked against the count as it stands now, which may have grown in
                // the step above.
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

                // Notify once for both replacements, then jump back to the page the user was on
                // without animating.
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
            updateMandatoryReadBar(currentEndPos);
        }
    }

    public void cancelSign() {
        onCloseClicked(null);
        setFullscreen(false);
    }

    public void startSignFromPage(final Page page) {
        setPagerTopMargin();
        setFullscreen(true);
        updateProgressBar();
        initSignatureSettings();
        // On failure, only a log line is written. The fullscreen sign layout set above stays in
        // place.
        pageController.uploadDocument(page.getDocument(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i("PageView", "startMySign: success");
                // The callback can arrive after the fragment has left its activity, and then
                // nothing is shown.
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
        new oa.b_2(requireContext())
                .r(StringRes.Exit_Sign_Flow)
                .g(StringRes.Exit_Edit_Flow_Description)
                .b(false)
                .setPositiveButton(StringRes.Yes, this::onCancelSign)
                .t();
    }

    public void finishSigning() {
        if (!AndroidUtils.checkNetworkAndConnection(getContext())) {
            return;
        }
        // If the save fails, the screen is closed instead of moving on to openCreateSign.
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
        setPagerTopMargin();
        setFullscreen(true);
        initSignatureSettings();
        // Without a page controller, only the layout and settings above are applied.
        if (pageController != null) {
            pageController.updatePermissions(item, fillColors, strokeColors);

            pageController.uploadDocument(item, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("PageView", "startMySign: success");
                    // The mode is set even if the activity is gone by the time the upload
                    // finishes.
                    AnnotationManager.getInstance().setMode(2);
                    if (getHostActivity() != null) {
                        if (pageController != null) {
                            pageController.refreshPages();
                        }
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
        // While a field is being dragged, the bar is not rebuilt, so the view being dragged stays
        // in the container. Only the long-click handlers below set isDragging.
        if (isDragging) {
            return;
        }
        annotationContainer.removeAllViews();
        // The colour arrays are loaded once and kept. signFrom and startSignFlow pass them to
        // updatePermissions after initSignatureSettings.
        if (fillColors == null) {
            fillColors = AppContext.getContext().getResources().getStringArray(ArrayRes.sign_field_fill_colors);
        }
        if (strokeColors == null) {
            strokeColors = AppContext.getContext().getResources().getStringArray(ArrayRes.sign_field_stroke_colors);
        }
        // num picks a colour and wraps around the array. For example, num 7 with 5 colours uses
        // index 2. num must not be negative, and an empty colour array makes the modulo throw.
        int fillColor_ = android.graphics.Color.parseColor(fillColors[num % (fillColors.length)]);
        int storkeColor_ = android.graphics.Color.parseColor(strokeColors[num % (strokeColors.length)]);
        LinearLayout.LayoutParams leftMargin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftMargin.leftMargin = AppContext.getDimensionPixelSize(DimenRes.sign_field_margin);
        pageLoader = new SignFieldView(AppContext.getContext());
        pageLoader.setLayoutParams(leftMargin);
        pageLoader.bind(AppContext.getString(StringRes.signature), ResourceIds.ic_signature, fillColor_, storkeColor_, true);
        pageLoader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getPrimaryFragment2() != null) {
                    getPrimaryFragment2().finishEditing();
                }

                // The container height is read at drag start and handed to the shadow builder as
                // its vertical offset.
                dragOffsetY = dragContainer.getHeight();
                // The clip text tells the drop target which field type was dragged. Each button
                // uses its own value: "signature", "ab", "date", "text" and "checkbox".
                ClipData data = ClipData.newPlainText("signature", "signature");
                // startDragAndDrop exists from API 24. Older devices take the startDrag path with
                // the same arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The button itself is the drag's local state, which the drop side can read
                    // through DragEvent.getLocalState().
                    pageLoader.startDragAndDrop(data, new DragShadowBuilder2(view, dragOffsetY),
                            pageLoader, View.DRAG_FLAG_OPAQUE);
                } else {
                    pageLoader.startDrag(data, new DragShadowBuilder2(view, dragOffsetY),
                            pageLoader, View.DRAG_FLAG_OPAQUE);
                }
                // The button is disabled and rebuilds are blocked until something else clears
                // them, so the same field cannot start a second drag.
                isDragging = true;
                pageLoader.setEnabled(false);

                // Returning true consumes the long press, so no click fires after it.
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
                    initialsButton.startDragAndDrop(data, new DragShadowBuilder2(view, dragOffsetY),
                            initialsButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    initialsButton.startDrag(data, new DragShadowBuilder2(view, dragOffsetY),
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
                    dateButton.startDragAndDrop(data, new DragShadowBuilder2(view, dragOffsetY),
                            dateButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    dateButton.startDrag(data, new DragShadowBuilder2(view, dragOffsetY),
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
                    cancelAction.startDragAndDrop(data, new DragShadowBuilder2(view, dragOffsetY),
                            cancelAction, View.DRAG_FLAG_OPAQUE);
                } else {
                    cancelAction.startDrag(data, new DragShadowBuilder2(view, dragOffsetY),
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
                    checkboxButton.startDragAndDrop(data, new DragShadowBuilder2(view, dragOffsetY),
                            checkboxButton, View.DRAG_FLAG_OPAQUE);
                } else {
                    checkboxButton.startDrag(data, new DragShadowBuilder2(view, dragOffsetY),
                            checkboxButton, View.DRAG_FLAG_OPAQUE);
                }
                isDragging = true;
                checkboxButton.setEnabled(false);

                return true;
            }
        });

        annotationContainer.addView(checkboxButton);
        annotationContainer.setVisibility(View.VISIBLE);

        updateSigneeSelection(signingRequest, num);
    }

    public void showSignaturePopup() {
        // Without sign permission or an active sign page, annotation and fullscreen are closed
        // instead.
        if (binder.canSign() && isSignPageActive()) {
            actionPopup = AndroidUtils.createSignPopup(getHostActivity(), this);
            // createSignPopup may return null, and then no popup is shown.
            if (actionPopup != null) {
                actionPopup.showAtLocation(rootView.findViewById(IdRes.content_root),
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
        // Only sign elements are passed to the thumbnail handler.
        if (ElementUtils.isSignElement(elementInfo.getType())) {
            if (eventHandler != null) {
                eventHandler.selectItemFor(elementInfo);
            }
        }
    }

}
