package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import java.util.List;

import annotation.BubbleTagData;
import annotation.ShapeDrawStyle;
import app.model.BinderFile;
import app.model.Page;
import picker.PickerResult;

/**
 * The sharing panel of the meet screen: the toolbar over what is shared (snapshot, undo/redo,
 * annotation), the selected shapes and the image/bubble annotations placed on the shared page.
 */
public interface MeetPanel {

    /** What the panel asks of the meet screen. */
    interface Listener {
        void switchPanel(int panel);

        void refreshSharingPanel();

        void onSharingTapped();

        void showPickImage();

        void createWhiteboard();

        void openContentLibrary();

        void onLayoutChanged();

        void onPageTapped();

        void showSelectContextMenu(RectF rectF, ShapeDrawStyle shapeDrawStyle, boolean isMultipleSelect);

        void hideSelectContextMenu();

        void showBubblePlayIndicator(boolean isShow, RectF rectF);

        void setUndoRedoEnabled(boolean undoEnabled, boolean redoEnabled);

        void showSnapshotSaved();

        void showSnapshotFailed();

        void onMediaPicked(PickerResult.Media media);

        void onFilesSelected(String binderId, List<BinderFile> files);

        void onBinderFileSelected(String binderId, String fileId);

        void onWebLinkPicked(String url, String title);
    }

    /** The toolbar's buttons and annotation state, handled by the meet screen. */
    interface ToolbarCallback {
        void onSnapClick();

        Page getCurrentPage();

        void onAnnotationStarted();

        void onAnnotationEnded();

        void onTextEditStarted();
    }

    /** The layer annotations are drawn on. */
    interface AnnotationView {
        boolean isDrawing();
    }

    void refresh();

    void updateToolbar();

    void setVideoVisible(boolean visible);

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void setBottomMargin(int margin);

    void getPanelLocation(int[] location);

    AnnotationView getAnnotationView();

    void addImageAnnotation(String imagePath);

    void onBubbleTagged(BubbleTagData data);

    void deleteSelectedShapes();

    void copySelectedShapes();

    void editSelectedShape();

    void playSelectedShape();

    void setPanelListener(Listener listener);

    void setToolbarCallback(ToolbarCallback callback);

    void setMeetScreen(MeetScreen screen);
}
