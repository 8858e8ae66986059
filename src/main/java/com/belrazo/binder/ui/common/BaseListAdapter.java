package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over a list of items: subclasses make a row in newView and fill it in bindView;
 * a recycled row is only bound again.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final List<T> items = new ArrayList<>();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View convertView, Context context, int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(row, context, position);
        return row;
    }

    private boolean notifyOnChange = true;

    /** While false, adding rows does not redraw; the caller calls notifyDataSetChanged when done. */
    public void setUpdating(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    public void addItem(T item) {
        items.add(item);
        if (notifyOnChange) notifyDataSetChanged();
    }

    /** Replaces the row equal to item, if any. */
    public void updateItem(T item) {
        int i = items.indexOf(item);
        if (i >= 0) {
            items.set(i, item);
            notifyDataSetChanged();
        }
    }

    protected List<T> getItems() {
        return items;
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> more) {
        if (more != null) {
            items.addAll(more);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        clear(true);
    }

    /** Empties the list, redrawing now only when notify is set. */
    public void clear(boolean notify) {
        items.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }
}
