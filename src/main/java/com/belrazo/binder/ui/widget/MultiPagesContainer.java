package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.meetsdk.ModeHandler;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.Page;

/**
 * A grid of the pages of a file: each cell shows the page's thumbnail and number and a check box.
 * A tap on a cell reports the page as clicked; the check box reports its new state.
 */
public class MultiPagesContainer extends RecyclerView {
    private static final int COLUMNS = 3;

    private final List<Page> pages = new ArrayList<>();
    private final Set<Page> checked = new HashSet<>();
    private ModeHandler.Listener listener;

    public MultiPagesContainer(Context context) {
        this(context, null);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, COLUMNS));
        setAdapter(new PagesAdapter());
    }

    public void setOnPreviewClickListener(ModeHandler.Listener listener) {
        this.listener = listener;
    }

    public void setListItems(List<Page> items) {
        pages.clear();
        if (items != null) {
            pages.addAll(items);
        }
        checked.retainAll(pages);
        getAdapter().notifyDataSetChanged();
    }

    public List<Page> getListItems() {
        return pages;
    }

    static class PageHolder extends ViewHolder {
        final ImageView thumbnail;
        final TextView number;
        final CheckBox check;

        PageHolder(FrameLayout cell, ImageView thumbnail, TextView number, CheckBox check) {
            super(cell);
            this.thumbnail = thumbnail;
            this.number = number;
            this.check = check;
        }
    }

    class PagesAdapter extends Adapter<PageHolder> {
        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            int size = parent.getResources().getDisplayMetrics().widthPixels / COLUMNS;
            FrameLayout cell = new FrameLayout(context);
            cell.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, size));
            ImageView thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(thumbnail, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            TextView number = new TextView(context);
            cell.addView(number, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            CheckBox check = new CheckBox(context);
            cell.addView(check, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return new PageHolder(cell, thumbnail, number, check);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            final Page page = pages.get(position);
            holder.number.setText(String.valueOf(position + 1));
            String thumb = page.getThumbnailPath();
            if (!TextUtils.isEmpty(thumb)) {
                Glide.with(holder.thumbnail).load(thumb).into(holder.thumbnail);
            } else {
                Glide.with(holder.thumbnail).clear(holder.thumbnail);
                holder.thumbnail.setImageDrawable(null);
            }
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(checked.contains(page));
            holder.check.setOnCheckedChangeListener((button, isChecked) -> {
                if (isChecked) {
                    checked.add(page);
                } else {
                    checked.remove(page);
                }
                if (listener != null) {
                    listener.onPageStateChanged(page, isChecked);
                }
            });
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPageClicked(page);
                }
            });
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
