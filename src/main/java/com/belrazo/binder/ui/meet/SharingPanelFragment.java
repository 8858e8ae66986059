package com.belrazo.binder.ui.meet;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import annotation.BubbleTagData;

/**
 * The sharing panel over the shared page: a toolbar (snapshot, undo, redo) and the annotations
 * the user placed on the page (images and audio bubbles). Undo takes the last annotation off,
 * redo puts it back; the selected annotations can be deleted, copied, edited or played.
 */
public class SharingPanelFragment extends Fragment implements MeetPanel, MeetPanel.AnnotationView {
    private final List<Object> annotations = new ArrayList<>();
    private final List<Object> undone = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private Listener panelListener;
    private ToolbarCallback toolbarCallback;
    private LinearLayout toolbar;
    private Button snapButton;
    private Button undoButton;
    private Button redoButton;
    private boolean drawing;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        toolbar = new LinearLayout(inflater.getContext());
        snapButton = new Button(inflater.getContext());
        snapButton.setText("Snapshot");
        snapButton.setOnClickListener(v -> {
            if (toolbarCallback != null) {
                toolbarCallback.onSnapClick();
            }
        });
        undoButton = new Button(inflater.getContext());
        undoButton.setText("Undo");
        undoButton.setOnClickListener(v -> undo());
        redoButton = new Button(inflater.getContext());
        redoButton.setText("Redo");
        redoButton.setOnClickListener(v -> redo());
        toolbar.addView(snapButton);
        toolbar.addView(undoButton);
        toolbar.addView(redoButton);
        root.addView(toolbar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        root.setOnClickListener(v -> {
            if (panelListener != null) {
                panelListener.onSharingTapped();
            }
        });
        updateToolbar();
        return root;
    }

    @Override
    public void refresh() {
        LiveMeetManager.ShareSession file = LiveMeetManager.getInstance().getFileSession();
        if (file == null) {
            annotations.clear();
            undone.clear();
            selected.clear();
        }
        updateToolbar();
    }

    /** The toolbar shows while something is shared; undo/redo follow the annotations. */
    @Override
    public void updateToolbar() {
        if (toolbar == null) {
            return;
        }
        toolbar.setVisibility(LiveMeetManager.getInstance().isSharingStarted() ? View.VISIBLE : View.GONE);
        setUndoEnabled(!annotations.isEmpty());
        setRedoEnabled(!undone.isEmpty());
    }

    @Override
    public void setVideoVisible(boolean visible) {
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    @Override
    public void setBottomMargin(int margin) {
        View view = getView();
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), margin);
        }
    }

    @Override
    public void getPanelLocation(int[] location) {
        View view = getView();
        if (view != null) {
            view.getLocationOnScreen(location);
        }
    }

    @Override
    public AnnotationView getAnnotationView() {
        return this;
    }

    @Override
    public boolean isDrawing() {
        return drawing;
    }

    @Override
    public void addImageAnnotation(String imagePath) {
        add(imagePath);
    }

    @Override
    public void onBubbleTagged(BubbleTagData data) {
        if (data != null) {
            add(data);
        }
    }

    private void add(Object annotation) {
        annotations.add(annotation);
        undone.clear();
        selected.clear();
        selected.add(annotation);
        changed();
    }

    public List<Object> getAnnotations() {
        return annotations;
    }

    public void undo() {
        if (!annotations.isEmpty()) {
            Object last = annotations.remove(annotations.size() - 1);
            selected.remove(last);
            undone.add(last);
            changed();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            annotations.add(undone.remove(undone.size() - 1));
            changed();
        }
    }

    private void changed() {
        if (panelListener != null) {
            panelListener.setUndoRedoEnabled(!annotations.isEmpty(), !undone.isEmpty());
            if (selected.isEmpty()) {
                panelListener.hideSelectContextMenu();
            }
        } else {
            updateToolbar();
        }
    }

    @Override
    public void deleteSelectedShapes() {
        for (Object o : selected) {
            annotations.remove(o);
        }
        selected.clear();
        changed();
    }

    @Override
    public void copySelectedShapes() {
        List<Object> copies = new ArrayList<>(selected);
        annotations.addAll(copies);
        changed();
    }

    /** Editing an annotation's caption: the screen hides its controls while the text is edited. */
    @Override
    public void editSelectedShape() {
        if (!selected.isEmpty() && toolbarCallback != null) {
            drawing = true;
            toolbarCallback.onTextEditStarted();
        }
    }

    /** Plays the selected audio bubble: the screen shows the play indicator over it. */
    @Override
    public void playSelectedShape() {
        for (Object o : selected) {
            if (o instanceof BubbleTagData && panelListener != null) {
                BubbleTagData bubble = (BubbleTagData) o;
                panelListener.showBubblePlayIndicator(true, new RectF(bubble.x, bubble.y, bubble.x, bubble.y));
                return;
            }
        }
    }

    @Override
    public void setPanelListener(Listener listener) {
        panelListener = listener;
    }

    @Override
    public void setToolbarCallback(ToolbarCallback callback) {
        toolbarCallback = callback;
    }

    @Override
    public void setMeetScreen(MeetScreen screen) {
    }
}
