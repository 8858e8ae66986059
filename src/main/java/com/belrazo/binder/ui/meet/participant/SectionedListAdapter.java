package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list made of sections, each an optional header, its children and an optional footer, flattened
 * into one RecyclerView. Subclasses give the counts, layouts and binding; child view types are
 * offset so they never clash with the header and footer types.
 */
public abstract class SectionedListAdapter extends RecyclerView.Adapter<SectionViewHolder> {
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;
    /** Added to child types so that, with the section index in the high bits, the layout can be found again. */
    private static final int CHILD_BASE = 1000;

    protected final Context context;
    private final LayoutInflater inflater;

    protected SectionedListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public abstract int getSectionCount();

    public abstract int getChildCountForSection(int groupPosition);

    public abstract boolean hasHeaderInSection(int groupPosition);

    public abstract boolean hasFooterInSection(int groupPosition);

    public abstract int getChildLayoutId(int groupPosition);

    public abstract int getSectionHeaderLayoutId(int groupPosition);

    public abstract int getSectionFooterLayoutId(int groupPosition);

    public abstract void onBindChildViewHolder(SectionViewHolder holder, int groupPosition, int childPosition);

    public abstract void onBindSectionHeaderViewHolder(SectionViewHolder holder, int groupPosition);

    public abstract void onBindSectionFooterViewHolder(SectionViewHolder holder, int groupPosition);

    /** The view type of a child; 0 unless a subclass tells the children apart. */
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    /** Redraws the whole list after the sections changed. */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getSectionCount(); g++) {
            count += sectionSize(g);
        }
        return count;
    }

    private int sectionSize(int g) {
        return (hasHeaderInSection(g) ? 1 : 0) + getChildCountForSection(g) + (hasFooterInSection(g) ? 1 : 0);
    }

    /** {section, child index or TYPE_HEADER/TYPE_FOOTER} for an adapter position. */
    private int[] locate(int position) {
        int p = position;
        for (int g = 0; g < getSectionCount(); g++) {
            if (hasHeaderInSection(g)) {
                if (p == 0) {
                    return new int[]{g, TYPE_HEADER};
                }
                p--;
            }
            int children = getChildCountForSection(g);
            if (p < children) {
                return new int[]{g, p};
            }
            p -= children;
            if (hasFooterInSection(g)) {
                if (p == 0) {
                    return new int[]{g, TYPE_FOOTER};
                }
                p--;
            }
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        // The section index travels in the type so onCreateViewHolder can ask for its layouts.
        int section = at[0] << 16;
        if (at[1] == TYPE_HEADER) {
            return section | 1;
        }
        if (at[1] == TYPE_FOOTER) {
            return section | 2;
        }
        return section | (CHILD_BASE + getChildItemViewType(at[0], at[1]));
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int group = viewType >>> 16;
        int kind = viewType & 0xFFFF;
        int layout = kind == 1 ? getSectionHeaderLayoutId(group)
                : kind == 2 ? getSectionFooterLayoutId(group) : getChildLayoutId(group);
        return new SectionViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] == TYPE_HEADER) {
            onBindSectionHeaderViewHolder(holder, at[0]);
        } else if (at[1] == TYPE_FOOTER) {
            onBindSectionFooterViewHolder(holder, at[0]);
        } else {
            onBindChildViewHolder(holder, at[0], at[1]);
        }
    }
}
