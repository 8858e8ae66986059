package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes the rows of a list selectable: a tap on a selectable row toggles it and paints the
 * selection drawable behind it, and the listener hears touches, clicks, double and long presses
 * and selection changes. It hooks its touch handling into the list the first time it is drawn.
 */
public class ItemSelectionDecoration extends RecyclerView.ItemDecoration {

    public interface Listener {
        void onItemTouched(View v, int position, long itemId);

        void onItemClick(View v, int position, long itemId);

        void onItemDoubleClick(View v, int position, long itemId);

        void onItemLongClick(View v, int position, long itemId);

        void onItemSelectionChanged(View v, int position, long itemId, boolean selected);

        boolean isItemSelectable(RecyclerView parent, int position, long itemId);
    }

    private final Context context;
    private final Drawable selectionDrawable;
    private final Set<Long> selectedIds = new HashSet<>();
    private Listener listener;
    private RecyclerView attachedTo;

    public ItemSelectionDecoration(Context context, Drawable selectionDrawable) {
        this.context = context;
        this.selectionDrawable = selectionDrawable != null ? selectionDrawable : new ColorDrawable(Color.argb(40, 0, 120, 215));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isSelected(long itemId) {
        return selectedIds.contains(itemId);
    }

    public void clearSelection() {
        selectedIds.clear();
        if (attachedTo != null) {
            attachedTo.invalidate();
        }
    }

    private void attach(final RecyclerView parent) {
        if (attachedTo == parent) {
            return;
        }
        attachedTo = parent;
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                View child = parent.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemTouched(child, parent.getChildAdapterPosition(child), parent.getChildItemId(child));
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                View child = parent.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    onTap(parent, child);
                }
                return child != null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View child = parent.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemDoubleClick(child, parent.getChildAdapterPosition(child), parent.getChildItemId(child));
                }
                return child != null;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = parent.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemLongClick(child, parent.getChildAdapterPosition(child), parent.getChildItemId(child));
                }
            }
        });
        parent.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
    }

    /** A tap toggles a selectable row, then counts as a click on it. */
    void onTap(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        long itemId = parent.getChildItemId(child);
        if (listener != null && listener.isItemSelectable(parent, position, itemId)) {
            boolean selected = !selectedIds.remove(itemId);
            if (selected) {
                selectedIds.add(itemId);
            }
            child.setSelected(selected);
            parent.invalidate();
            listener.onItemSelectionChanged(child, position, itemId, selected);
        }
        if (listener != null) {
            listener.onItemClick(child, position, itemId);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        attach(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (selectedIds.contains(parent.getChildItemId(child))) {
                selectionDrawable.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                selectionDrawable.draw(c);
            }
        }
    }
}
