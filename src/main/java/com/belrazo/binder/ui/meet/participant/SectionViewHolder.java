package com.belrazo.binder.ui.meet.participant;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row of a {@link SectionedListAdapter}: a header, a child or a footer, with cached view lookups. */
public class SectionViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public SectionViewHolder(View itemView) {
        super(itemView);
    }

    /** The view with this id inside the row, or null. */
    public View findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
