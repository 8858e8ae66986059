/*
 * Callback contract between the annotation toolbar and its host. Most methods report a user action
 * (tool, color, page, zoom, panel or annotation event, many with the clicked View). Four boolean
 * queries, isTouchEnabled, isSelectionMode, canUndo and isDrawing, let the toolbar read the host's
 * state before acting. The interface declares no default methods, so an implementer must supply
 * every one of them.
 */
package app.binder.view;

import android.view.View;

import com.belrazo.meetsdk.VideoCamera;

public abstract interface AnnotationToolListener {

    boolean isTouchEnabled();

    void onBeforeFinish();

    void onFinish();

    void onVisibilityChanged(boolean visible);

    void onCloseClicked(View view);

    void onUndoClicked(View view);

    void onSaveClicked(View view);

    void onCancelClicked();

    void onZoomIn();

    void onZoomOut();

    void onPageSelected3(int page);

    void onToolSelected(int tool);

    void onScrolled(int dx, int dy);

    void onHideOverlay();

    boolean isSelectionMode();

    void onPrevPage();

    void onNavigateClicked(View view);

    void onPageChanged(int pageIndex);

    void onNextPage();

    void onFooterClicked(View view);

    void onMenuClicked();

    void onDrawClicked(View view);

    void onEraseClicked(View view);

    void onTextClicked(View view);

    void onHighlightClicked(View view);

    void onColorClicked(View view, int color);

    void onSizeClicked(View view);

    void onClearAll();

    void onHeaderClicked(View headerLayout);

    void onAddClicked();

    void onSelectionChanged(boolean selected);

    /**
     * Annotation events carry the camera facing picked.
     */
    void onAnnotationAdded(VideoCamera.Facing annotation2);

    void onAnnotationUpdated(VideoCamera.Facing annotation2);

    void onAnnotationRemoved(VideoCamera.Facing annotation2);

    void onStartDrawing();

    void onStopDrawing();

    boolean canUndo();

    void onUndo();

    boolean isDrawing();

    void onReset();

    void onShareClicked(View view);

    void onGridClicked(View view);

    void onToggleClicked(View view, boolean checked);

    void onGotoClicked(View view);

    /**
     * Overloads the boolean onSelectionChanged, and Java picks the method by argument type:
     * onSelectionChanged(true) reaches the boolean version and onSelectionChanged(0xFF0000)
     * reaches this int one.
     */
    void onSelectionChanged(int color);

    void onPanelActionClicked(View view);

    void onPanelsVisibilityChanged(boolean visible);

    void onToolsRequested();
}
