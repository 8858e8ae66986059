/*
 * Implements an annotation toolbar that lets the user pick a drawing tool, its color and its
 * stroke size, and shows or hides its panels to match. A tool list from the presenter is filtered
 * by a bit mask, mapped to view ids, and used to show only the active tool buttons in a scrollable
 * tool strip. Checking a tool button makes it the single selected tool, moves it to the end of the
 * strip and expands the panel with a preview of its color and size. The preview opens a color row
 * and a popup with a size bar. Panel visibility changes are reported to a toggle callback and an
 * action listener, and a main-thread handler hides the panels after a delay.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.widget.ColorButton;

import app.binder.view.AnnotationToolListener;
import app.binder.view.AnnotationToolsPresenter;
import app.binder.view.AnnotationToolsPresenterImpl;
import app.binder.view.AnnotationToolsView;
import app.binder.view.ToggleListener;

import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;

import tools.ToolItem;

import annotation.AnnotationManager;
import drawing.ToolType;

import app.core.AppContext;

import app.util.ViewAnimations;

import java.util.List;
import java.util.Observable;

/**
 * Abstract base for the toolbar. Subclasses can change behavior through the protected hooks
 * (canShowDrawingPanel, isDrawingDisabled, shouldShowHintOnStart, refreshLayout) and must inflate
 * a layout with the expected ids. expand_icon and confirm_button are dereferenced without null
 * checks, and mainPanel is read by isMainPanelVisible, so all three must be present.
 */
public abstract class AnnotationToolbarView extends RelativeLayout implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AnnotationToolsView {
    /**
     * Delay in milliseconds before the MSG_HIDE message auto-hides the panels, since
     * Handler.sendEmptyMessageDelayed takes milliseconds.
     */
    private static final int DELEY_TIME = 2000;
    private static final int MSG_HIDE = 1;
    /**
     * These three colors are static, so one chosen color is shared by every instance in the
     * process. A value of 0 means no color has been picked, and expandToolPanel then falls back to
     * the per-instance default.
     */
    private static int selectedPenColor = 0;
    private static int selectedHighlightColor = 0;
    private static int selectedArrowColor = 0;
    /**
     * One listener shared by every tool MaterialButton, so all tool check changes pass through
     * onToolChecked, which keeps exactly one tool selected.
     */
    private final MaterialButton.OnCheckedChangeListener toolCheckListener = (button, checked) -> onToolChecked(button, checked);
    /**
     * Broadcasts each new stroke size to the color swatches and the preview button, which
     * onFinishInflate registers as observers. onDetachedFromWindow removes them all.
     */
    private final SizeObservable sizeObservable = new SizeObservable();
    protected View drawingPanel;
    protected CheckBox laserPointerCheckBox;
    protected ImageView expandIcon;
    /**
     * Bound to the main looper, so the delayed MSG_HIDE always runs onDelayedHide on the UI
     * thread, whichever thread posted it.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE:
                    onDelayedHide();
                    break;
            }
        }
    };
    protected View controlsPanel;
    protected ToggleListener callback;
    protected AnnotationToolListener actionListener;
    private int defaultPenColor;
    private int defaultHighlightColor;
    private int defaultHighlightSize;
    private int defaultPenSize;
    private int defaultArrowColor;
    private int defaultArrowSize;
    /**
     * True between expandToolPanel and closeToolPanel. While it is set, updatePanelState will not
     * auto-hide the panels and showAllPanels keeps the secondary panel visible.
     */
    private boolean panelExpanded;
    private boolean imageToolActive;
    private boolean viewOnly;
    private int penSize;
    private int highlightSize;
    private int arrowSize;
    /**
     * Stored by setToolbarVisible. When true, expandToolPanel and closeToolPanel leave the
     * toolbar's visibility alone.
     */
    private boolean toolbarHidden = false;
    private AnnotationToolsPresenter presenter;
    private View secondaryPanel;
    private LinearLayout secondaryToolbar;
    private ImageButton panelToggleButton;
    private ImageButton subToolButton1;
    private ImageButton subToolButton2;
    private ImageButton subToolButton3;
    private ImageButton subToolButton4;
    private ImageButton subToolButton5;
    private Button subToolButton6;
    private Button confirmButton;

    private View dockView;
    private PopupWindow sizePopup;
    private List<ToolItem> tools;
    private Toolbar toolbar;
    /**
     * Cleared when the user closes the hint bar, which stops showHint from showing it again.
     * exitAnnotationMode sets it back to true.
     */
    private boolean hintEnabled = true;
    private Button expandButton;
    private boolean moreButtonVisible = false;
    private boolean overlayShown;
    private ScrollView toolScroll;
    private ColorButton colorSwatch1;
    private ColorButton colorSwatch2;
    private ColorButton colorSwatch3;
    private ColorButton colorSwatch4;
    private ColorButton colorSwatch5;
    private ColorButton colorSwatch6;
    private ColorButton colorSwatch7;
    private RadioGroup colorGroup;
    private ImageButton undoButton;
    private ImageButton redoButton;
    /**
     * Doubles as the annotation-mode flag (see isAnnotationMode). The toggle callback is only
     * notified while it is set, that is, between enterAnnotationMode and exitAnnotationMode.
     */
    private boolean callbackEnabled;
    private View footerPanel;
    private View overlayView;
    private TextView hintText;
    private View gestureView;
    private ColorButton previewColorButton;
    private View mainPanel;
    private MaterialButton selectTool;
    private MaterialButton eraserTool;
    private MaterialButton textTool;
    private MaterialButton lineTool;
    private MaterialButton ellipseTool;
    private MaterialButton rectTool;
    private MaterialButton audioBubbleTool;
    private MaterialButton userPointerTool;
    private MaterialButton pointsTool;
    private MaterialButton highlightTool;
    private MaterialButton imageTool;
    private MaterialButton arrowLineTool;
    private MaterialButton moreToolButton;
    private MaterialButton toolPanelButton;
    private MaterialButton selectedToolButton;
    private LinearLayout toolContainer;
    private View hintBar;
    /**
     * Maps each tool view id to its ToolType. onFinishInflate fills it, and setShapeDrawTool
     * searches it in reverse to turn a ToolType back into a view id.
     */
    public SparseArray<ToolType> toolByViewId = new SparseArray<>();
    private boolean toolLocked;
    /**
     * A value of -1 turns filtering off, 0 removes every tool, and any other value keeps the tools
     * whose bit (type + 1) is set (see filterTools).
     */
    private int toolFilterMask = -1;

    /**
     * The presenter is created here, before inflation finishes. It is bound to this view only at
     * the end of onFinishInflate, once the child views have been looked up.
     */
    public AnnotationToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    /**
     * Sent by the undo button through onClick, which passes the clicked view to the listener's
     * highlight callback.
     */
    private void dispatchSecondaryAction(View view) {
        AnnotationToolListener listener = actionListener;
        if (listener != null) {
            listener.onHighlightClicked(view);
        }
    }

    /**
     * Returns true as soon as one child of the tool strip is VISIBLE. getSelectedToolResId treats
     * a strip with no visible tools as having no selection, even if selectedToolButton is still
     * set.
     */
    private boolean hasVisibleTool() {
        if (toolContainer == null) {
            return false;
        }
        var childCount = toolContainer.getChildCount();
        for (var i = 0; i < childCount; i++) {
            if (toolContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public void onEnabledChanged(boolean enabled) {
    }

    /**
     * Pulls the current tool list from the presenter and sends it through the same filter and
     * apply path as setActiveTools. The presenter is null after onDetachedFromWindow, so this must
     * only run while attached.
     */
    public void refreshActiveTools() {
        setActiveTools(presenter.getActiveTools());
    }

    /**
     * Lists the tools whose preview button expandToolPanel shows as VISIBLE. For other tools, such
     * as select, eraser, text, audio bubble and image, the preview becomes INVISIBLE and keeps its
     * space.
     */
    private boolean isDrawingToolSelected() {
        if (toolContainer == null || selectedToolButton == null) {
            return false;
        }
        var id = selectedToolButton.getId();
        return id == IdRes.tool_points
                || id == IdRes.tool_highlight
                || id == IdRes.tool_arrow_line
                || id == IdRes.tool_line
                || id == IdRes.tool_ellipse
                || id == IdRes.tool_rect
                || id == IdRes.tool_user_pointer;
    }

    /**
     * View ids are assigned before the list is stored, because isToolChecked matches buttons
     * against tool.getViewId(). A null list, for example when the filter mask is 0, is stored
     * as-is and hides every tool.
     */
    private void applyTools(List<ToolItem> tools) {
        setViewIdForTools(tools);
        this.tools = tools;
        updateToolVisibility(tools);
    }

    /**
     * Finds the first tool whose view id equals the view's id and returns its active flag. A
     * button with no matching tool counts as unchecked, and refreshToolSelection then hides it.
     */
    private boolean isToolChecked(View view, List<ToolItem> tools) {
        for (ToolItem tool : tools) {
            if (view.getId() == tool.getViewId()) {
                return tool.isActive();
            }
        }
        return false;
    }

    private void initPresenter() {
        presenter = new AnnotationToolsPresenterImpl();
        presenter.attach(getContext());
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    /**
     * Opens the color row and the stroke-size popup for the selected tool. The listener is
     * notified first, the panels switch to color mode, the clicked color is moved to the end of
     * the row, and then the popup is shown beside the clicked view.
     */
    private void showColorSizePicker(View v) {
        if (actionListener != null) {
            actionListener.onSaveClicked(v);
        }
        setPanelsVisible(true);

        if (v instanceof ColorButton) {
            int filledColor = ((ColorButton) v).getFilledColor();
            int childCount = colorGroup.getChildCount();
            // Find the swatch that has the clicked color
            int index = 0;
            ColorButton colorButton = null;
            for (; index < childCount; index++) {
                colorButton = (ColorButton) colorGroup.getChildAt(index);
                if (filledColor == colorButton.getFilledColor()) {
                    break;
                }
            }
            // 判断当前需要移动View的坐标取值范围
            if (index >= 0 && index < colorGroup.getChildCount()) {
                // When no swatch matches, the loop ends with index equal to the child count, so
                // the range test fails and nothing moves. For example, with 7 swatches and no
                // match, index becomes 7 and 7 < 7 is false.
                if (colorButton != null) {
                    moveViewToEnd(colorGroup, colorButton);
                }
            }
        }

        // Show the popup window
        if (sizePopup == null) {
            // The popup is built only while sizePopup is null. An outside touch dismisses it and
            // sets the field back to null, so the next call builds a new one for the tool selected
            // then.
            View layout = View.inflate(getContext(), LayoutRes.stroke_size_popup, null);
            TextView strokeValue = layout.findViewById(IdRes.stroke_size_value);
            // Captured once when the popup is built. The size bar keeps updating this tool until
            // the popup is rebuilt, even if the selection changes meanwhile.
            final int toolResId = getSelectedToolResId();

            SeekBar strokeSize = layout.findViewById(IdRes.stroke_size_seek_bar);
            strokeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The bar's progress is zero-based and sizes start at 1, so progress 4 sets
                    // size 5. The size is stored for the matching tool category, published to the
                    // observers, shown in the label and reported to the listener.
                    if (isPenTool(toolResId)) {
                        setPenSize(progress + 1);
                    } else if (isHighlightTool(toolResId)) {
                        setHighlightSize(progress + 1);
                    } else if (isArrowTool(toolResId)) {
                        setArrowSize(progress + 1);
                    }
                    strokeValue.setText(String.valueOf(progress + 1));
                    if (actionListener != null) {
                        actionListener.onScrolled(toolResId, progress + 1);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // A stored size of 0 means the user has not changed it, so the default is used. For
            // example, a pen with penSize 0 and defaultPenSize 3 opens the bar at progress 2 with
            // the label "3". Tools outside the three categories leave the bar where it is.
            Integer size = null;
            if (isPenTool(toolResId)) {
                size = penSize == 0 ? defaultPenSize : penSize;
            } else if (isHighlightTool(toolResId)) {
                size = highlightSize == 0 ? defaultHighlightSize : highlightSize;
            } else if (isArrowTool(toolResId)) {
                size = arrowSize == 0 ? defaultArrowSize : arrowSize;
            }

            if (size != null) {
                // Calling setProgress here can fire onProgressChanged when the value differs. That
                // call stores the same size and sends onScrolled back to the listener with it.
                strokeSize.setProgress(size - 1);
                strokeValue.setText(String.valueOf(size));
            }

            // The interceptor only reacts to touches outside the popup. It returns false so the
            // touch is not consumed and keeps being dispatched normally.
            OnTouchListener listener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // close the pop up
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (sizePopup != null) {
                            sizePopup.dismiss();
                            sizePopup = null;
                        }
                    }
                    return false;
                }
            };

            // The dismiss listener posts its work instead of running it inline. It then brings the
            // dock back, switches the panels out of color mode and notifies the listener.
            // onDetachedFromWindow clears this listener before dismissing, so none of this runs
            // after detach.
            sizePopup = createTouchablePopup(layout, listener);
            sizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dockView != null) {
                                dockView.setVisibility(View.VISIBLE);
                            }
                            setPanelsVisible(false);
                            if (actionListener != null) {
                                actionListener.onZoomIn();
                            }
                        }
                    });
                }
            });
        }

        // Positioning is deferred to a later main-thread turn and reads screen coordinates then,
        // after the panels were switched to color mode above.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[]{0, 0};
                v.getLocationOnScreen(location);

                int[] location1 = new int[]{0, 0};
                colorGroup.getLocationOnScreen(location1);

                // The names are used as they stand: pw holds the popup-height dimension and ph
                // holds the popup-margin dimension.
                var pw = getResources().getDimensionPixelSize(DimenRes.stroke_popup_height);
                var ph = getResources().getDimensionPixelSize(DimenRes.stroke_popup_margin);

                // x is the color row's left edge plus the clicked view's width plus the margin. y
                // centers the popup on the clicked view. For example, a view at y 300 with height
                // 40 and a popup height of 120 gives 300 + 20 - 60 = 260.
                sizePopup.showAtLocation(v, Gravity.NO_GRAVITY,
                        location1[0] + v.getWidth() + ph,
                        location[1] + v.getHeight() / 2 - pw / 2);
                if (dockView != null) {
                    dockView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Works as a toggle. If the tool strip is showing, it returns to the expanded panel for the
     * selected tool. Otherwise it hides the controls, secondary panel, tool button and preview,
     * notifies the listener and opens the tool strip.
     */
    private void toggleToolPanel(View v) {
        if (toolScroll.getVisibility() == View.VISIBLE) {
            expandToolPanel();
        } else {
            if (controlsPanel != null) {
                controlsPanel.setVisibility(View.GONE);
                refreshLayout();
            }
            if (null != secondaryPanel) {
                secondaryPanel.setVisibility(View.GONE);
            }
            if (actionListener != null) {
                actionListener.onNavigateClicked(v);
            }
            if (toolPanelButton != null) {
                toolPanelButton.setVisibility(View.GONE);
            }
            if (previewColorButton != null) {
                previewColorButton.setVisibility(View.GONE);
            }
            collapseToolPanel();
        }

    }

    /**
     * Keeps exactly one tool checked. Checking a new button records it and unchecks the previous
     * one. That uncheck calls back here with checked false, but it is ignored because the button
     * is no longer the selected one. Unchecking the current selection checks it again, so the
     * selection can never become empty from the user's side.
     */
    private void onToolChecked(MaterialButton button, boolean checked) {
        if (checked) {
            if (selectedToolButton != button) {
                MaterialButton last = selectedToolButton;
                selectedToolButton = button;
                if (last != null) {
                    last.setChecked(false);
                }
            }
            imageToolActive = false;
            selectToolButton(button);
        } else {
            // Tapping the selected tool again re-checks it and still runs selectToolButton, which
            // opens the expanded panel again.
            if (selectedToolButton == button) {
                selectedToolButton.setChecked(true);
                imageToolActive = false;
                selectToolButton(button);
            }
        }
    }

    private void onOverlayClick(View v) {
        if (actionListener != null) {
            actionListener.onGotoClicked(v);
        }
    }

    /**
     * Moves the view to the last position by removing it and adding it again. Views already last
     * are left untouched, so there is no extra layout pass. The tool strip uses this so the
     * selected tool ends up at the bottom.
     */
    private void moveViewToEnd(LinearLayout layout, View view) {
        var childCount = layout.getChildCount();
        var index = childCount - 1;
        var pos = layout.indexOfChild(view);
        if (view != null && pos != index) {
            layout.removeView(view);
            layout.addView(view);
        }
    }

    /**
     * Runs when the delayed MSG_HIDE arrives. It applies the unforced panel update, which may hide
     * or show the panels, then clears any other pending hide so it runs at most once per
     * scheduling.
     */
    private void onDelayedHide() {
        updatePanelState(false);
        uiHandler.removeMessages(MSG_HIDE);
    }

    /**
     * Called on every selection. It moves the tool to the end of the strip, reports the tool's
     * view id to the listener, then expands the panel. expandToolPanel does nothing when
     * getSelectedToolResId finds no visible tools.
     */
    private void selectToolButton(View view) {
        moveViewToEnd(toolContainer, view);
        AnnotationToolListener listener = actionListener;
        if (listener != null) {
            listener.onPageChanged(view.getId());
        }
        expandToolPanel();
    }

    /**
     * Hides the secondary toolbar and wires whichever sub-tool buttons the layout has to this
     * click listener. Nothing is done when the secondary toolbar is missing.
     */
    private void bindSubToolButtons() {
        if (secondaryToolbar == null) {
            return;
        }
        secondaryToolbar.setVisibility(View.GONE);
        subToolButton1 = super.findViewById(IdRes.sub_tool_button);
        if (subToolButton1 != null) {
            subToolButton1.setOnClickListener(this);
        }
        subToolButton2 = super.findViewById(IdRes.sub_tool_button);
        if (subToolButton2 != null) {
            subToolButton2.setOnClickListener(this);
        }
        subToolButton3 = super.findViewById(IdRes.sub_tool_button);
        if (subToolButton3 != null) {
            subToolButton3.setOnClickListener(this);
        }
        subToolButton4 = super.findViewById(IdRes.sub_tool_button);
        if (subToolButton4 != null) {
            subToolButton4.setOnClickListener(this);
        }
        subToolButton5 = super.findViewById(IdRes.sub_tool_button);
        if (subToolButton5 != null) {
            subToolButton5.setOnClickListener(this);
        }

        subToolButton6 = super.findViewById(IdRes.sub_tool_confirm);
        if (subToolButton6 != null) {
            subToolButton6.setOnClickListener(this);
        }
    }

    /**
     * Hides the drawing panel and color row, then shows the tool strip. Only when the strip goes
     * from hidden to visible does it scroll to the bottom, notify visibility, and hide the
     * controls, secondary panel and dock. A strip that is already visible is not scrolled again.
     */
    private void collapseToolPanel() {
        if (drawingPanel != null) {
            drawingPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (null != toolScroll) {
            // The scroll is posted so it runs after the newly visible strip has been laid out.
            // FOCUS_DOWN brings the last child into view, which is the selected tool after
            // moveViewToEnd.
            if (toolScroll.getVisibility() != View.VISIBLE) {
                toolScroll.setVisibility(View.VISIBLE);
                toolScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        toolScroll.fullScroll(View.FOCUS_DOWN);
                    }
                });
                if (null != actionListener) {
                    actionListener.onVisibilityChanged(true);
                }
                if (controlsPanel != null) {
                    controlsPanel.setVisibility(View.GONE);
                    refreshLayout();
                }
                if (null != secondaryPanel) {
                    secondaryPanel.setVisibility(View.GONE);
                }
                if (dockView != null) {
                    dockView.setVisibility(View.GONE);
                }
            }
        }
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the tool strip has been found. In practice it applies only after
     * inflation.
     */
    private void updateToolVisibility(List<ToolItem> tools) {
        if (toolContainer == null) {
            return;
        }
        final var panelVisible = toolScroll != null
                && toolScroll.getVisibility() == View.VISIBLE;
        // With no tools, every button is hidden. Clicking the confirm button then runs the same
        // path as a user tap: onTextClicked goes to the listener, and closeToolPanel collapses the
        // expanded panel.
        if (tools == null || tools.isEmpty()) {
            var childCount = toolContainer.getChildCount();
            for (var i = 0; i < childCount; i++) {
                toolContainer.getChildAt(i).setVisibility(View.GONE);
            }
            if (confirmButton != null) {
                confirmButton.performClick();
            }
            return;
        }
        // If the tool strip is open, the buttons are rebuilt from the new list and the strip is
        // shown again. Otherwise the new list is only stored until the strip is next opened.
        if (panelVisible) {
            refreshToolSelection();
            collapseToolPanel();
        }
    }

    /**
     * Switches between color mode (true) and normal mode (false). True hides the controls and
     * shows the color row. False shows the controls and hides the color row. The drawing panel and
     * tool strip are hidden either way, and the callback gets the inverse of visible.
     */
    private void setPanelsVisible(boolean visible) {
        if (controlsPanel != null) {
            controlsPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
            refreshLayout();
        }
        if (drawingPanel != null) {
            drawingPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (null != toolScroll && toolScroll.getVisibility() != View.GONE) {
            toolScroll.setVisibility(View.GONE);
            AnnotationToolListener l = actionListener;
            if (l != null) {
                l.onVisibilityChanged(false);
            }
        }
        if (colorGroup != null) {
            colorGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        ToggleListener l = callback;
        if (l != null && callbackEnabled) {
            l.onToggled(!visible);
        }
    }

    /**
     * Returns to the drawing state. It shows the drawing panel if the subclass allows it, and
     * hides the tool strip and color row. The callback is told the toolbar is not toggled.
     */
    private void hidePanelsForTool() {
        // Show the drawing panel when allowed.
        if (drawingPanel != null && canShowDrawingPanel()) {
            drawingPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }
        if (null != toolScroll && toolScroll.getVisibility() != View.GONE) {
            toolScroll.setVisibility(View.GONE);
            AnnotationToolListener l = actionListener;
            if (l != null) {
                l.onVisibilityChanged(false);
            }
        }
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        ToggleListener l = callback;
        if (l != null && callbackEnabled) {
            l.onToggled(false);
        }
    }

    /**
     * Subclasses return false to skip the auto-hide that is scheduled when the view inflates and
     * when the annotation button is shown.
     */
    protected boolean shouldShowHintOnStart() {
        return true;
    }

    /** The panels auto-hide again DELEY_TIME after the annotation button shows. */
    protected void onAnnotationButtonShown() {
        // Clearing first leaves only one pending hide and restarts the timer. For example, if the
        // button is shown at 0 ms and again at 1500 ms, the hide runs at 3500 ms.
        if (shouldShowHintOnStart() && !overlayShown) {
            uiHandler.removeMessages(MSG_HIDE);
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE, DELEY_TIME);
        }
    }

    /** Brings the drawing panel back when it is hidden. */
    protected void updateClipPanel() {
        // Forcing the update shows every panel whatever the touch state or the tool strip is.
        if (!isMainPanelVisible()) {
            updatePanelState(true);
        }
    }

    /**
     * The progress callbacks from the view interface are routed to the onLoadStart and onLoadEnd
     * hooks, which do nothing here.
     */
    @Override
    public void showProgress() {
        onLoadStart();
    }

    @Override
    public void hideProgress() {
        onLoadEnd();
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadEnd() {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * The incoming list goes through the current filter mask before it is stored and shown.
     */
    @Override
    public void setActiveTools(List<ToolItem> tools) {
        applyTools(filterTools(tools));
    }

    // Keeps only the tools whose bit (type + 1) is set in the filter mask.
    private List<ToolItem> filterTools(List<ToolItem> tools) {
        // The list is filtered in place, so the caller's list loses the removed entries. Because
        // setToolFilter passes the stored list, widening the mask later cannot bring back tools
        // already removed; only a new list through setActiveTools does.
        if (tools == null || tools.isEmpty() || (toolFilterMask == -1)) {
            return tools;
        }
        // A mask of 0 returns null rather than an empty list. applyTools then stores null and
        // updateToolVisibility hides every tool.
        if (toolFilterMask == 0) {
            return null;
        }
        for (var itr = tools.iterator(); itr.hasNext(); ) {
            var tool = itr.next();
            for (var j = 1; j < 12; j++) {
                // The test does not depend on j, so a tool is removed exactly when its bit is
                // clear. For example, a tool of type 3 tests bit 1 << 4 = 16: a mask of 16 keeps
                // it and a mask of 8 removes it.
                if (((1 << (tool.getType() + 1)) & toolFilterMask) == 0) {
                    itr.remove();
                    break;
                }
            }
        }
        return tools;
    }

    /**
     * Returns the icon resource of the selected tool, or 0 when no tool is selected or none is
     * visible. The icon doubles as the tool key for isPenTool, isHighlightTool and isArrowTool,
     * and 0 makes expandToolPanel do nothing.
     */
    private int getSelectedToolResId() {
        if (toolContainer == null || !hasVisibleTool()) {
            return 0;
        }
        if (selectedToolButton == null) {
            return 0;
        }
        var id = selectedToolButton.getId();
        if (id == IdRes.tool_highlight) {
            return ResourceIds.ic_highlight;
        } else if (id == IdRes.tool_image) {
            return ResourceIds.ic_image;
        } else if (id == IdRes.tool_arrow_line) {
            return ResourceIds.ic_arrow_line;
        } else if (id == IdRes.tool_select) {
            return ResourceIds.ic_select;
        } else if (id == IdRes.tool_eraser) {
            return ResourceIds.ic_eraser;
        } else if (id == IdRes.tool_text) {
            return ResourceIds.ic_text;
        } else if (id == IdRes.tool_audio_bubble) {
            return ResourceIds.ic_audio_bubble;
        } else if (id == IdRes.tool_line) {
            return ResourceIds.ic_line;
        } else if (id == IdRes.tool_ellipse) {
            return ResourceIds.ic_ellipse;
        } else if (id == IdRes.tool_rect) {
            return ResourceIds.ic_rect;
        } else if (id == IdRes.tool_points) {
            return ResourceIds.ic_points;
        } else if (id == IdRes.tool_user_pointer) {
            return ResourceIds.ic_user_pointer;
        }
        return 0;
    }

    /**
     * Points, line, ellipse and rect share the pen category, and with it the same size and color
     * fields. Changing the size for one of them changes it for the others.
     */
    private static boolean isPenTool(int toolResId) {
        return toolResId == ResourceIds.ic_points || toolResId == ResourceIds.ic_line
                || toolResId == ResourceIds.ic_ellipse || toolResId == ResourceIds.ic_rect;
    }

    private static boolean isHighlightTool(int toolResId) {
        return toolResId == ResourceIds.ic_highlight;
    }

    private boolean isArrowTool(int toolResId) {
        return toolResId == ResourceIds.ic_arrow_line;
    }

    /**
     * Writes the static field, so the chosen pen color is seen by every instance.
     */
    private void setPenColor(int color) {
        selectedPenColor = color;
    }

    /**
     * Each size setter stores the size for its category and broadcasts it. The observers get the
     * same size value whichever category changed.
     */
    private void setPenSize(int size) {
        this.penSize = size;
        sizeObservable.publishSize(penSize);
    }

    private void setHighlightColor(int color) {
        selectedHighlightColor = color;
    }

    private void setHighlightSize(int size) {
        this.highlightSize = size;
        sizeObservable.publishSize(highlightSize);
    }

    private void setArrowSize(int size) {
        this.arrowSize = size;
        sizeObservable.publishSize(arrowSize);
    }

    private static final int[] presetColors = new int[]{0xff202020, // black
            0xff333366, // dark blue-gray
            0xffff0000, // red
            0xff0066de, // blue
            0xffff9900, // orange
            0xff00cc00, // green
            0xffffff00, // yellow
    };

    /**
     * Gives each tool the view id of its button, chosen by its integer type. Unknown types get -1,
     * which no button can match in isToolChecked, so they stay hidden.
     */
    private void setViewIdForTools(List<ToolItem> tools) {
        if (tools == null) {
            return;
        }
        for (ToolItem tool : tools) {
            switch (tool.getType()) {
                case 0: {
                    tool.setViewId(IdRes.tool_points);
                }
                break;
                case 5:
                    tool.setViewId(IdRes.tool_highlight);
                    break;
                case 3: {
                    tool.setViewId(IdRes.tool_arrow_line);
                }
                break;
                case 10: {
                    tool.setViewId(IdRes.tool_select);
                }
                break;
                case 4: {
                    tool.setViewId(IdRes.tool_eraser);
                }
                break;
                case 1: {
                    tool.setViewId(IdRes.tool_text);
                }
                break;
                case 6: {
                    tool.setViewId(IdRes.tool_audio_bubble);
                }
                break;
                case 2: {
                    tool.setViewId(IdRes.tool_rect);
                }
                break;
                case 9:
                    tool.setViewId(IdRes.tool_line);
                    break;
                case 8: {
                    tool.setViewId(IdRes.tool_ellipse);
                }
                break;
                case 7:
                    tool.setViewId(IdRes.tool_image);
                    break;
                case 11:
                    tool.setViewId(IdRes.tool_user_pointer);
                    break;
                default:
                    tool.setViewId(-1);
                    break;
            }
        }
    }

    /**
     * Looks up every child view, sets the starting visibility (secondary panel, dock, hint,
     * overlay, tool strip, color row and footer hidden), fills the ToolType map and registers
     * listeners. The presenter is bound last, so anything it pushes back already finds the views
     * in place.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainPanel = super.findViewById(IdRes.main_panel);
        controlsPanel = super.findViewById(IdRes.controls_panel);
        secondaryPanel = super.findViewById(IdRes.secondary_panel);
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.GONE);
        }
        dockView = super.findViewById(IdRes.dock_view);
        if (dockView != null) {
            dockView.setVisibility(View.GONE);
        }
        hintBar = super.findViewById(IdRes.hint_bar);
        if (hintBar != null) {
            hintBar.setVisibility(View.GONE);
        }
        secondaryToolbar = super.findViewById(IdRes.secondary_toolbar);
        bindSubToolButtons();
        panelToggleButton = super.findViewById(IdRes.panel_toggle);
        if (panelToggleButton != null) {
            panelToggleButton.setOnClickListener(this);
        }
        overlayView = super.findViewById(IdRes.overlay_view);
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        drawingPanel = super.findViewById(IdRes.drawing_panel);
        // At start-up the drawing panel is the only visible panel, unless the subclass disallows
        // it.
        if (drawingPanel != null && canShowDrawingPanel()) {
            drawingPanel.setVisibility(View.VISIBLE);
        }

        expandIcon = super.findViewById(IdRes.expand_icon);
        // Dereferenced without a null check, so the layout must contain expand_icon.
        expandIcon.setVisibility(View.VISIBLE);
        expandIcon.setOnClickListener(this);

        laserPointerCheckBox = super.findViewById(IdRes.laser_pointer);
        if (null != laserPointerCheckBox) {
            // The laser pointer is a CheckBox, not a tool button. It is reported through
            // onCheckedChanged and does not take part in the single-tool selection.
            toolByViewId.put(IdRes.laser_pointer, ToolType.LaserPointer);
            laserPointerCheckBox.setOnCheckedChangeListener(this);
        }

        confirmButton = super.findViewById(IdRes.confirm_button);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }

        expandButton = super.findViewById(IdRes.expand_button);
        if (expandButton != null) {
            expandButton.setOnClickListener(this);
        }

        toolContainer = super.findViewById(IdRes.tool_container);

        toolScroll = super.findViewById(IdRes.tool_scroll);
        if (toolScroll != null) {
            toolScroll.setVisibility(View.GONE);
        }
        colorGroup = super.findViewById(IdRes.color_group);

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        userPointerTool = super.findViewById(IdRes.tool_user_pointer);
        toolByViewId.put(IdRes.tool_user_pointer, ToolType.UserPointer);
        if (userPointerTool != null) {
            userPointerTool.addOnCheckedChangeListener(toolCheckListener);
        }

        pointsTool = super.findViewById(IdRes.tool_points);
        toolByViewId.put(IdRes.tool_points, ToolType.Points);
        if (pointsTool != null) {
            pointsTool.addOnCheckedChangeListener(toolCheckListener);
        }

        highlightTool = super.findViewById(IdRes.tool_highlight);
        toolByViewId.put(IdRes.tool_highlight, ToolType.Highlight);
        if (highlightTool != null) {
            highlightTool.addOnCheckedChangeListener(toolCheckListener);
        }

        audioBubbleTool = super.findViewById(IdRes.tool_audio_bubble);
        toolByViewId.put(IdRes.tool_audio_bubble, ToolType.AudioBubble);
        if (audioBubbleTool != null) {
            audioBubbleTool.addOnCheckedChangeListener(toolCheckListener);
        }

        imageTool = super.findViewById(IdRes.tool_image);
        toolByViewId.put(IdRes.tool_image, ToolType.Image);
        if (imageTool != null) {
            imageTool.addOnCheckedChangeListener(toolCheckListener);
        }

        arrowLineTool = super.findViewById(IdRes.tool_arrow_line);
        toolByViewId.put(IdRes.tool_arrow_line, ToolType.ArrowLine);
        if (arrowLineTool != null) {
            arrowLineTool.addOnCheckedChangeListener(toolCheckListener);
        }

        selectTool = super.findViewById(IdRes.tool_select);
        toolByViewId.put(IdRes.tool_select, ToolType.Select);
        if (selectTool != null) {
            selectTool.addOnCheckedChangeListener(toolCheckListener);
        }

        eraserTool = super.findViewById(IdRes.tool_eraser);
        toolByViewId.put(IdRes.tool_eraser, ToolType.Eraser);
        if (eraserTool != null) {
            eraserTool.addOnCheckedChangeListener(toolCheckListener);
        }

        textTool = super.findViewById(IdRes.tool_text);
        toolByViewId.put(IdRes.tool_text, ToolType.Text);
        if (textTool != null) {
            textTool.addOnCheckedChangeListener(toolCheckListener);
        }

        lineTool = super.findViewById(IdRes.tool_line);
        toolByViewId.put(IdRes.tool_line, ToolType.Line);
        if (lineTool != null) {
            lineTool.addOnCheckedChangeListener(toolCheckListener);
        }

        ellipseTool = super.findViewById(IdRes.tool_ellipse);
        toolByViewId.put(IdRes.tool_ellipse, ToolType.Ellipse);
        if (ellipseTool != null) {
            ellipseTool.addOnCheckedChangeListener(toolCheckListener);
        }

        rectTool = super.findViewById(IdRes.tool_rect);
        toolByViewId.put(IdRes.tool_rect, ToolType.Rect);
        if (rectTool != null) {
            rectTool.addOnCheckedChangeListener(toolCheckListener);
        }

        moreToolButton = super.findViewById(IdRes.tool_more);
        if (null != moreToolButton) {
            moreToolButton.setOnClickListener(this);
            // Always GONE at inflation, because nothing has set moreButtonVisible to true at this
            // point.
            moreToolButton.setVisibility(moreButtonVisible ? View.VISIBLE : View.GONE);
        }

        toolPanelButton = super.findViewById(IdRes.tool_panel_button);
        if (toolPanelButton != null) {
            toolPanelButton.setVisibility(View.GONE);
            toolPanelButton.setOnClickListener(this);
        }

        previewColorButton = super.findViewById(IdRes.preview_color);
        if (previewColorButton != null) {
            // The preview starts with the seventh preset color. expandToolPanel replaces it once a
            // tool is expanded.
            previewColorButton.setFilledColor(presetColors[6]);
            previewColorButton.setVisibility(View.GONE);
            previewColorButton.setOnClickListener(this);
            // The preview and every swatch observe the size broadcasts, so a size change from the
            // popup reaches each of them.
            sizeObservable.addObserver(previewColorButton);
        }

        footerPanel = super.findViewById(IdRes.footer_panel);
        if (footerPanel != null) {
            footerPanel.setVisibility(View.GONE);
        }

        undoButton = super.findViewById(IdRes.undo);
        if (undoButton != null) {
            undoButton.setOnClickListener(this);
            undoButton.setEnabled(false);

            // The redo button is looked up only when the undo button exists, and is then used
            // without a null check. Both start disabled until setUndoEnabled or setRedoEnabled is
            // called.
            redoButton = super.findViewById(IdRes.redo);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }

        colorSwatch1 = super.findViewById(IdRes.color_swatch_1);
        if (colorSwatch1 != null) {
            colorSwatch1.setOnClickListener(this);
            colorSwatch1.setFilledColor(presetColors[0]);
            sizeObservable.addObserver(colorSwatch1);
        }

        colorSwatch2 = super.findViewById(IdRes.color_swatch_2);
        if (colorSwatch2 != null) {
            colorSwatch2.setOnClickListener(this);
            colorSwatch2.setFilledColor(presetColors[1]);
            sizeObservable.addObserver(colorSwatch2);
        }

        colorSwatch3 = super.findViewById(IdRes.color_swatch_3);
        if (colorSwatch3 != null) {
            colorSwatch3.setOnClickListener(this);
            colorSwatch3.setFilledColor(presetColors[2]);
            sizeObservable.addObserver(colorSwatch3);
        }

        colorSwatch4 = super.findViewById(IdRes.color_swatch_4);
        if (colorSwatch4 != null) {
            colorSwatch4.setOnClickListener(this);
            colorSwatch4.setFilledColor(presetColors[3]);
            sizeObservable.addObserver(colorSwatch4);
        }

        colorSwatch5 = super.findViewById(IdRes.color_swatch_5);
        if (colorSwatch5 != null) {
            colorSwatch5.setOnClickListener(this);
            colorSwatch5.setFilledColor(presetColors[4]);
            sizeObservable.addObserver(colorSwatch5);
        }

        colorSwatch6 = super.findViewById(IdRes.color_swatch_6);
        if (colorSwatch6 != null) {
            colorSwatch6.setOnClickListener(this);
            colorSwatch6.setFilledColor(presetColors[5]);
            sizeObservable.addObserver(colorSwatch6);
        }

        colorSwatch7 = super.findViewById(IdRes.color_swatch_7);
        if (colorSwatch7 != null) {
            colorSwatch7.setOnClickListener(this);
            colorSwatch7.setFilledColor(presetColors[6]);
            sizeObservable.addObserver(colorSwatch7);
        }

        hintText = super.findViewById(IdRes.hint_text);
        gestureView = super.findViewById(IdRes.hint_close);
        if (gestureView != null) {
            gestureView.setOnClickListener(this);
        }
        toolbar = super.findViewById(IdRes.toolbar);
        // Schedules the first auto-hide, DELEY_TIME after inflation, so the panels shown at
        // start-up go away unless something removes the message first.
        if (shouldShowHintOnStart() && !overlayShown) {
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE, DELEY_TIME);
        }
        // The presenter is null only after detach, so this binds on every normal inflation.
        if (presenter != null) {
            presenter.bindView(this);
        }
    }

    /**
     * Releases everything tied to this view in the order needed. The popup's dismiss listener is
     * cleared first so its posted work never runs. Pending handler work is dropped, the observers
     * are released, and the presenter is detached and set to null. Annotation mode is cleared
     * globally last.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sizePopup != null) {
            sizePopup.setOnDismissListener(null);
            sizePopup.dismiss();
            sizePopup = null;
        }
        // Passing null removes all callbacks and messages, including a pending MSG_HIDE and any
        // runnables posted to this handler above.
        uiHandler.removeCallbacksAndMessages(null);
        sizeObservable.deleteObservers();
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        AppContext.getInstance().setAnnotating(false);
    }

    protected boolean canShowDrawingPanel() {
        return true;
    }

    /**
     * Dispatches clicks by view id. The seven color swatches share one handler, and undo and redo
     * go to separate listener callbacks. Ids with no branch fall through to noteClick.
     */
    @Override
    public void onClick(View v) {
        final var vid = v.getId();
        if (vid == IdRes.expand_icon) {
            clearToolSelection();
        } else if (vid == IdRes.confirm_button) {
            if (actionListener != null) {
                actionListener.onTextClicked(v);
            }
            closeToolPanel();
        } else if (vid == IdRes.expand_button) {
            if (actionListener != null) {
                actionListener.onGridClicked(v);
            }
        } else if (vid == IdRes.panel_toggle) {
            dispatchPanelAction(v);
        } else if (vid == IdRes.tool_panel_button) {
            toggleToolPanel(v);
        } else if (vid == IdRes.preview_color) {
            showColorSizePicker(v);
        } else if (vid == IdRes.color_swatch_1) {
            onColorSwatchSelected(v);
        } else if (vid == IdRes.color_swatch_2) {
            onColorSwatchSelected(v);
        } else if (vid == IdRes.color_swatch_3) {
            onColorSwatchSelected(v);
        } else if (vid == IdRes.color_swatch_4) {
            onColorSwatchSelected(v);
        } else if (vid == IdRes.color_swatch_5) {
            onColorSwatchSelected(v);
        } else if (vid == IdRes.color_swatch_6) {
            onColorSwatchSelected(v);
        } else if (vid == IdRes.color_swatch_7) {
            onColorSwatchSelected(v);
        } else if (vid == IdRes.undo) {
            dispatchSecondaryAction(v);
        } else if (vid == IdRes.redo) {
            dispatchToolAction(v);
        } else if (vid == IdRes.tool_more) {
            onOverlayClick(v);
        } else if (vid == IdRes.hint_close) {
            dismissHint();
        }
        noteClick(v);
    }

    private void dismissHint() {
        hintEnabled = false;
        if (hintBar != null) {
            hintBar.setVisibility(GONE);
        }
    }

    private void noteClick(View v) {
        switch (v.getId()) {
        }
    }

    private void dispatchPanelAction(View v) {
        uiHandler.removeMessages(MSG_HIDE);
        AnnotationToolListener l = actionListener;
        if (l != null) {
            l.onPanelActionClicked(v);
        }
    }

    private void dispatchToolAction(View v) {
        AnnotationToolListener l = actionListener;
        if (l != null) {
            l.onFooterClicked(v);
        }
    }

    /**
     * Applies a swatch. It hides the color row, shows the controls again, moves the swatch to the
     * end of the row, stores the color for the selected tool's category and updates the preview
     * before notifying the listener.
     */
    private void onColorSwatchSelected(View v) {
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
        if (controlsPanel != null) {
            controlsPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }

        if (colorGroup != null) {
            moveViewToEnd(colorGroup, v);
        }
        // Only the swatch ids reach here from onClick, so the cast assumes every swatch is a
        // ColorButton.
        ColorButton colorButton = (ColorButton) v;
        int filledColor = colorButton.getFilledColor();
        final int toolResId = getSelectedToolResId();
        // The color only goes to the selected tool's category. With the eraser selected, for
        // example, no stored color changes, but the preview and the listener still receive it.
        if (isPenTool(toolResId)) {
            setPenColor(filledColor);
        } else if (isHighlightTool(toolResId)) {
            setHighlightColor(filledColor);
        } else if (isArrowTool(toolResId)) {
            // Arrow color has no setter and is written directly to the shared static field.
            selectedArrowColor = filledColor;
        }
        if (previewColorButton != null) {
            previewColorButton.setVisibility(View.VISIBLE);
            previewColorButton.setFilledColor(filledColor);
            // The preview takes the stroke size the swatch currently holds, so a size set earlier
            // through the popup is shown with the new color.
            if (v instanceof ColorButton) {
                previewColorButton.setStrokeSize(((ColorButton) v).getStrokeSize());
            }
            previewColorButton.invalidate();
        }
        AnnotationToolListener l = actionListener;
        if (l != null) {
            l.onSelectionChanged(filledColor);
        }
    }

    /**
     * Only the laser pointer reports here. The tool buttons use the MaterialButton listener
     * instead.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == IdRes.laser_pointer) {
            if (actionListener != null) {
                // The listener call is posted to the current thread's looper, so it runs after the
                // check-change dispatch has finished rather than inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        actionListener.onToggleClicked(buttonView, isChecked);
                    }
                });
            }
        }
    }

    /**
     * A non-zero id selects that tool button. If its check state changes, onToolChecked selects it
     * and expands the panel. When the listener is drawing, the call stops after a reset. Otherwise
     * the controls are hidden, tools are requested and the tool strip is opened. A toolId of 0
     * only opens the strip.
     */
    public void setSelectedTool(int toolId, boolean selectPage) {
        if (toolId != 0) {
            if (selectedToolButton != null) {
                selectedToolButton.setChecked(false);
            }
            // Any view with this id is accepted, but only a MaterialButton can be checked. Other
            // ids simply uncheck the previous tool.
            final var v = findViewById(toolId);
            if (v instanceof MaterialButton) {
                ((MaterialButton) v).setChecked(true);
            }
        }
        // While drawing, the listener is reset and the strip is not opened, even though the button
        // state above has already changed.
        if (actionListener != null && actionListener.isDrawing()) {
            actionListener.onReset();
            return;
        }
        if (null != controlsPanel) {
            controlsPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (actionListener != null) {
            actionListener.onToolsRequested();
        }
        // With no explicit tool and the panel collapsed, the strip is rebuilt from the stored tool
        // list, which selects the last active tool.
        if (!panelExpanded && toolId == 0) {
            refreshToolSelection();
        }
        collapseToolPanel();
        // Reports the selection only when asked, for example through selectToolById, and only if a
        // tool is selected.
        if (selectPage && actionListener != null && toolContainer != null) {
            if (selectedToolButton != null) {
                actionListener.onToolSelected(selectedToolButton.getId());
            }
        }
    }

    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    public void showDoneButton() {
        if (expandButton != null) {
            expandButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the toggle icon from the listener's drawing state and enables or disables it. The laser
     * pointer is shown only when show is true and the tools are not locked, and hiding it also
     * unchecks it so it does not stay on while hidden.
     */
    public void updateLaserPointer(boolean active, boolean show) {
        if (expandIcon != null) {
            if (actionListener != null) {
                if (actionListener.isDrawing()) {
                    expandIcon.setImageResource(ResourceIds.ic_toggle_drawing);
                } else {
                    expandIcon.setImageResource(ResourceIds.ic_toggle_default);
                }
            }
            expandIcon.setVisibility(View.VISIBLE);
            expandIcon.setEnabled(active);
        }
        if (laserPointerCheckBox != null) {
            // Nested ternary: show false gives GONE, show true with a locked tool gives GONE, and
            // show true with no lock gives VISIBLE.
            laserPointerCheckBox.setVisibility(show ? isToolLocked() ? View.GONE : View.VISIBLE : View.GONE);
            if (!show) {
                laserPointerCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Does nothing after the user has closed the hint in this session, or when the layout has no
     * hint bar. Otherwise it shows the bar and replaces its text.
     */
    public void showHint(CharSequence text) {
        if (!hintEnabled) {
            return;
        }
        if (hintBar == null) {
            return;
        }
        if (hintBar.getVisibility() == View.GONE) {
            hintBar.setVisibility(View.VISIBLE);
        }
        if (hintText != null) {
            hintText.setText(text);
        }
    }

    /**
     * Sets the global annotating flag and enables callback notifications. It also clears any tool
     * lock, so the laser pointer can appear again.
     */
    public void enterAnnotationMode() {
        AppContext.getInstance().setAnnotating(true);
        callbackEnabled = true;
        toolLocked = false;
    }

    /**
     * Collapses the expanded panel. It restores the toolbar when annotation mode is off and the
     * toolbar is not hidden, turns the laser pointer off, hides the tool button, preview and
     * footer, and shows the controls. It then returns to the drawing state and asks the listener
     * to clear. It needs a confirm_button in the layout.
     */
    public void closeToolPanel() {
        panelExpanded = false;
        confirmButton.setVisibility(View.GONE);

        // Annotation mode is tested here but not in expandToolPanel, so in annotation mode the
        // toolbar stays hidden after an expand and collapse.
        if (null != toolbar && !isAnnotationMode() && !toolbarHidden) {
            toolbar.setVisibility(View.VISIBLE);
        }

        if (laserPointerCheckBox != null) {
            laserPointerCheckBox.setChecked(false);
        }

        if (previewColorButton != null) {
            previewColorButton.setVisibility(View.GONE);
        }
        if (toolPanelButton != null) {
            toolPanelButton.setVisibility(View.GONE);
        }
        if (footerPanel != null) {
            footerPanel.setVisibility(View.GONE);
        }

        if (controlsPanel != null) {
            controlsPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }

        if (footerPanel != null) {
            footerPanel.setVisibility(View.GONE);
        }

        // Runs after the controls are shown, so it ends in the drawing state and sends the
        // callback false.
        hidePanelsForTool();

        if (actionListener != null) {
            actionListener.onClearAll();
        }
    }

    /**
     * Rebuilds the strip from the stored tools. Each button is shown only if its tool is active,
     * and the last visible button in child order becomes the selection. For example, with buttons
     * [select, pen, eraser] and select and pen active, eraser is hidden and pen is checked and
     * selected.
     */
    public void refreshToolSelection() {
        if (tools == null || tools.isEmpty() || toolContainer == null) {
            return;
        }
        final var childCount = toolContainer.getChildCount();
        View last = null;
        for (var i = 0; i < childCount; i++) {
            var view = toolContainer.getChildAt(i);
            var checked = isToolChecked(view, tools);
            view.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (checked) {
                last = view;
            }
        }
        // Checking the last active button runs onToolChecked through its listener, and
        // selectToolButton then runs here too. The image flag is set in between because
        // onToolChecked clears it.
        if (last instanceof Checkable) {
            ((Checkable) last).setChecked(true);
            if (last.getId() == IdRes.tool_image) {
                imageToolActive = true;
            }
            selectToolButton(last);
        }
    }

    /**
     * Turns a ToolType back into its button's view id through the map and selects it without
     * reporting it to the listener. Types with no entry, such as one never registered, are
     * ignored.
     */
    public void setShapeDrawTool(ToolType shapeDraw) {
        final var toolResId = toolByViewId.indexOfValue(shapeDraw);
        if (toolResId != -1) {
            setSelectedTool(toolByViewId.keyAt(toolResId), false);
        }
    }

    /**
     * Re-filters the list already stored (see filterTools). With a mask of 0 it stores null, and
     * every later call here also gets null until setActiveTools sends a new list.
     */
    public void setToolFilter(int mask) {
        toolFilterMask = mask;
        applyTools(filterTools(tools));
    }

    public void setCallback(ToggleListener callback) {
        this.callback = callback;
    }

    public void setOnActionPanelEventListener(AnnotationToolListener l) {
        actionListener = l;
    }

    public void setDefaultPenColor(int color) {
        defaultPenColor = color;
    }

    public void setDefaultPenSize(int size) {
        defaultPenSize = size;
    }

    public void setDefaultHighlightColor(int color) {
        defaultHighlightColor = color;
    }

    public void setDefaultHighlightSize(int size) {
        defaultHighlightSize = size;
    }

    public void setDefaultArrowSize(int size) {
        defaultArrowSize = size;
    }

    public void setDefaultArrowColor(int color) {
        defaultArrowColor = color;
    }

    void hideToggleImage() {
        if (expandIcon != null) expandIcon.setVisibility(View.GONE);
    }

    /**
     * Clears the overlay flag and runs the hide animation. The overlay then stays out of the
     * panel-visibility changes in showAllPanels and hideAllPanels.
     */
    protected void resetOverlay() {
        overlayShown = false;
        animateOverlay(false);
    }

    /**
     * Cancels any pending auto-hide and hides the drawing, main, controls and secondary panels and
     * the dock, plus the overlay when it is shown. The callback is told the toolbar is toggled and
     * the listener that the panels are hidden.
     */
    protected void hideAllPanels() {
        uiHandler.removeMessages(MSG_HIDE);
        if (drawingPanel != null) {
            drawingPanel.setVisibility(GONE);
            refreshLayout();
        }
        if (overlayView != null && overlayShown) {
            overlayView.setVisibility(View.GONE);
        }
        if (mainPanel != null) {
            mainPanel.setVisibility(View.GONE);
        }
        if (controlsPanel != null) {
            controlsPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (null != secondaryPanel) {
            secondaryPanel.setVisibility(View.GONE);
        }
        if (dockView != null) {
            dockView.setVisibility(View.GONE);
        }

        ToggleListener l = callback;
        if (l != null && callbackEnabled) {
            l.onToggled(true);
        }
        AnnotationToolListener listener = actionListener;
        if (listener != null) {
            listener.onPanelsVisibilityChanged(false);
        }
    }

    public void hideSecondaryPanel() {
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.GONE);
        }
    }

    public boolean isToolPanelVisible() {
        if (toolScroll == null) {
            return false;
        }
        return (toolScroll.getVisibility() == View.VISIBLE);
    }

    /**
     * The reverse of hideAllPanels, with each panel's own condition. The drawing panel needs the
     * subclass, the overlay flag and the manager's panel-hidden flag to allow it. The controls
     * follow isDrawingDisabled, and the secondary panel follows panelExpanded.
     */
    protected void showAllPanels() {
        // Any one blocking condition hides the drawing panel explicitly rather than leaving it as
        // it was.
        if (drawingPanel != null && canShowDrawingPanel() && !overlayShown && !AnnotationManager.getInstance().isPanelHidden()) {
            drawingPanel.setVisibility(VISIBLE);
            refreshLayout();
        } else if (drawingPanel != null) {
            drawingPanel.setVisibility(GONE);
            refreshLayout();
        }
        if (mainPanel != null) {
            mainPanel.setVisibility(View.VISIBLE);
        }
        if (controlsPanel != null) {
            controlsPanel.setVisibility(isDrawingDisabled() ? View.GONE : View.VISIBLE);
            refreshLayout();
        }
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(panelExpanded ? View.VISIBLE : View.GONE);
        }
        if (dockView != null) {
            dockView.setVisibility(View.VISIBLE);
        }

        if (overlayView != null && overlayShown) {
            overlayView.setVisibility(View.VISIBLE);
        }

        ToggleListener l = callback;
        if (l != null && callbackEnabled) {
            l.onToggled(false);
        }
        AnnotationToolListener listener = actionListener;
        if (listener != null) {
            listener.onPanelsVisibilityChanged(true);
        }
    }

    /**
     * Slides the overlay to offset 0 and makes it visible to show it. To hide it, it slides by the
     * overlay's current height and then sets GONE. The height is read before the animation starts.
     */
    public void animateOverlay(boolean show) {
        if (overlayView != null) {
            final var kh = overlayView.getHeight();
            if (show) {
                ViewAnimations.slideHide(overlayView, 0, View.VISIBLE);
            } else {
                ViewAnimations.slideHide(overlayView, kh, View.GONE);
            }
        }
    }

    /**
     * Empty hook, called after each visibility change of the controls or drawing panel. Subclasses
     * can override it to adjust their own layout.
     */
    protected void refreshLayout() {

    }

    /**
     * Leaves annotation mode. It clears the global flag, stops callback notifications, removes any
     * tool lock, hides the hint bar and enables hints again.
     */
    public void exitAnnotationMode() {
        AppContext.getInstance().setAnnotating(false);
        callbackEnabled = false;
        toolLocked = false;
        if (hintBar != null) {
            hintBar.setVisibility(View.GONE);
        }
        hintEnabled = true;
    }

    /**
     * Shows the expanded panel for the selected tool. It hides the drawing panel, tool strip and
     * color row, and shows the footer, main, controls and secondary panels, the dock and the tool
     * button with the tool's icon. It then fills in the preview and reports its color and size.
     */
    public void expandToolPanel() {
        final var toolResId = getSelectedToolResId();
        // Returns early when there is no selection or no visible tool, so no panel is opened
        // without a tool to show.
        if (toolResId == 0) {
            return;
        }
        // The one-time setup runs only on the first expand: confirm shown, toolbar hidden and
        // laser pointer turned off. Later expands while panelExpanded is still set skip it.
        if (!panelExpanded) {
            panelExpanded = true;
            confirmButton.setVisibility(View.VISIBLE);

            if (null != toolbar && !toolbarHidden) {
                toolbar.setVisibility(View.GONE);
            }
            if (laserPointerCheckBox != null) {
                laserPointerCheckBox.setChecked(false);
            }
        }
        if (drawingPanel != null) {
            drawingPanel.setVisibility(View.GONE);
            refreshLayout();
        }

        if (null != toolScroll && toolScroll.getVisibility() != View.GONE) {
            toolScroll.setVisibility(View.GONE);
            AnnotationToolListener listener = actionListener;
            if (listener != null) {
                listener.onVisibilityChanged(false);
            }
        }

        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }

        if (footerPanel != null) {
            footerPanel.setVisibility(View.VISIBLE);
        }

        // The callback is notified twice during one expand, here and at the end, both with true.
        ToggleListener l = callback;
        if (l != null && callbackEnabled) {
            l.onToggled(true);
        }

        if (mainPanel != null) {
            mainPanel.setVisibility(View.VISIBLE);
        }

        if (controlsPanel != null) {
            controlsPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }

        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.VISIBLE);
        }

        if (dockView != null) {
            dockView.setVisibility(View.VISIBLE);
        }

        if (toolPanelButton != null) {
            toolPanelButton.setVisibility(View.VISIBLE);
            toolPanelButton.setIconResource(toolResId);
            toolPanelButton.setChecked(true);
        }

        // Each category shows its stored color and size, falling back to the defaults when a value
        // is 0. For example, a highlight with no chosen color and highlightSize 12 shows
        // defaultHighlightColor at size 12. Other tools keep the preview's previous values.
        if (previewColorButton != null) {
            if (isPenTool(toolResId)) {
                if (selectedPenColor == 0) {
                    previewColorButton.setFilledColor(defaultPenColor);
                } else {
                    previewColorButton.setFilledColor(selectedPenColor);
                }
                if (penSize == 0) {
                    previewColorButton.setStrokeSize(defaultPenSize);
                } else {
                    previewColorButton.setStrokeSize(penSize);
                }
            } else if (isHighlightTool(toolResId)) {
                if (selectedHighlightColor == 0) {
                    previewColorButton.setFilledColor(defaultHighlightColor);
                } else {
                    previewColorButton.setFilledColor(selectedHighlightColor);
                }
                if (highlightSize == 0) {
                    previewColorButton.setStrokeSize(defaultHighlightSize);
                } else {
                    previewColorButton.setStrokeSize(highlightSize);
                }
            } else if (isArrowTool(toolResId)) {
                if (selectedArrowColor == 0) {
                    previewColorButton.setFilledColor(defaultArrowColor);
                } else {
                    previewColorButton.setFilledColor(selectedArrowColor);
                }
                if (arrowSize == 0) {
                    previewColorButton.setStrokeSize(defaultArrowSize);
                } else {
                    previewColorButton.setStrokeSize(arrowSize);
                }
            }
            // Only the seven drawing tools show the preview. For the others it becomes INVISIBLE
            // but keeps its place in the layout.
            previewColorButton.setVisibility(isDrawingToolSelected() ? View.VISIBLE : View.INVISIBLE);
            // These reports happen only when the preview button exists. The listener gets the
            // color and size the preview actually shows, defaults included.
            AnnotationToolListener listener = actionListener;
            if (listener != null) {
                listener.onSelectionChanged(previewColorButton.getFilledColor());
                listener.onScrolled(toolResId, previewColorButton.getStrokeSize());
            }
        }
        ToggleListener l1 = callback;
        if (l1 != null && callbackEnabled) {
            l1.onToggled(true);
        }
    }

    /**
     * Used by the expand icon. It passes 0, which selects nothing new, opens the tool strip and
     * reports the current selection.
     */
    protected void clearToolSelection() {
        selectToolById(0);
    }

    public void selectToolById(int toolId) {
        setSelectedTool(toolId, true);
    }

    protected boolean isDrawingDisabled() {
        return false;
    }

    public boolean isPanelExpanded() {
        return panelExpanded;
    }

    public boolean isImageToolActive() {
        return imageToolActive;
    }

    public void showSecondaryPanel() {
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.VISIBLE);
        }
    }

    public void lockTools() {
        toolLocked = true;
    }

    public void unlockTools() {
        toolLocked = false;
    }

    public boolean isToolLocked() {
        return toolLocked;
    }

    public void setAnnotationMoreButtonVisibility(boolean visible) {

    }

    /**
     * Annotation mode is tracked through the same flag that gates callback notifications.
     */
    public boolean isAnnotationMode() {
        return callbackEnabled;
    }

    /**
     * Requires main_panel in the layout. updateClipPanel and updatePanelState call this to decide
     * whether to show or hide.
     */
    public boolean isMainPanelVisible() {
        return mainPanel.getVisibility() == VISIBLE;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Observable only notifies when its changed flag is set, so setChanged must come before each
     * notifyObservers. The size is passed as the argument.
     */
    private static class SizeObservable extends Observable {
        public void publishSize(int size) {
            setChanged();
            notifyObservers(size);
        }
    }

    /**
     * Builds a wrap-content popup that does not take focus but accepts touches. Because outside
     * touches are enabled, ACTION_OUTSIDE reaches the interceptor, which can then dismiss the
     * popup. Subclasses can override it to style the window.
     */
    protected PopupWindow createTouchablePopup(View contentView, OnTouchListener outsideListener) {
        PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(0xeeeeee));
        window.setFocusable(false);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setTouchInterceptor(outsideListener);
        return window;
    }

    /**
     * Cancels the pending auto-hide before showing, so the panels stay up instead of hiding a
     * moment later.
     */
    protected void showIdlePanels() {
        uiHandler.removeMessages(MSG_HIDE);
        showAllPanels();
    }

    /**
     * Re-evaluates the panels after an outside state change. If the tool strip is open afterwards
     * with no visible tools, it clicks the more button, and otherwise it expands the panel for the
     * selected tool.
     */
    public void onPanelStateChanged() {
        // When the manager's mode equals 2, the panels are left exactly as they are.
        if (AnnotationManager.getInstance().getMode() == 2) {
            return;
        }
        updatePanelState(false);
        if (isToolPanelVisible()) {
            if (!hasVisibleTool()) {
                if (moreToolButton != null) {
                    moreToolButton.performClick();
                }
            } else {
                tryExpandPanel(true);
            }
        }
    }

    /**
     * With touch enabled on the listener, or when forced, every panel is shown. Otherwise an
     * expanded panel is left alone, an open tool strip becomes the expanded panel, and in every
     * other case the main panel visibility flips between shown and hidden.
     */
    protected void updatePanelState(boolean bForceShow) {
        final var l = actionListener;
        if (l != null && l.isTouchEnabled()) {
            showAllPanels();
        } else {
            if (bForceShow) {
                showAllPanels();
                return;
            }
            // This is what keeps the delayed MSG_HIDE from hiding the panels while a tool is
            // expanded.
            if (panelExpanded) {
                return;
            }
            final var mainPanelVisible = isMainPanelVisible();
            // The visibility is read before tryExpandPanel, which can change the panels. Which way
            // it flips depends on the state before this call.
            if (!tryExpandPanel(false)) {
                if (mainPanelVisible) {
                    hideAllPanels();
                } else {
                    showAllPanels();
                }
            }
        }
    }

    /**
     * Unless forced, it expands only when the tool strip is open, and false tells the caller
     * nothing was done. Forcing still does nothing when no tool is selected, because
     * expandToolPanel returns early, yet it reports true.
     */
    private boolean tryExpandPanel(boolean bForceShow) {
        if (!bForceShow && !isToolPanelVisible()) {
            return false;
        }
        expandToolPanel();
        return true;
    }

    /**
     * Shows the toolbar only when annotationToolsHidden is true and stores controlsHidden for the
     * expand and close paths. The two arguments control different things.
     */
    protected void setToolbarVisible(boolean controlsHidden, boolean annotationToolsHidden) {
        if (toolbar != null) {
            toolbar.setVisibility(annotationToolsHidden ? View.VISIBLE : View.GONE);
        }
        toolbarHidden = controlsHidden;
    }
}
