package com.belrazo.binder.ui.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that binds itself from its adapter position. Rows built as editable take long
 * presses; read-only rows don't.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private final boolean editable;

    public BaseViewHolder(View itemView, boolean editable) {
        super(itemView);
        this.editable = editable;
        itemView.setLongClickable(editable);
    }

    public boolean isEditable() {
        return editable;
    }

    /** Fills the row from the adapter item at {@code pos}. */
    public abstract void bind(int pos);

    /** An event (click, long press ...) raised from one of the row's child views. */
    public void onItemEvent(View view, int eventType) {
    }
}
