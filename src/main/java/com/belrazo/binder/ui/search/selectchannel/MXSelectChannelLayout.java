package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.UserBinder;

import java.util.Collection;

/** Shows each picked channel by name in a row; a tap on one removes it. Hidden while empty. */
public class MXSelectChannelLayout extends HorizontalScrollView implements SelectChannelListView {
    private final LinearLayout row;
    private OnBinderItemListener listener;

    public MXSelectChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
        setVisibility(GONE);
    }

    @Override
    public void setOnBinderItemListener(OnBinderItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void addChannel(UserBinder binder) {
        TextView chip = new TextView(getContext());
        chip.setText(binder.getName());
        chip.setPadding(16, 8, 16, 8);
        chip.setTag(binder);
        chip.setOnClickListener(v -> {
            removeChannel(binder);
            if (listener != null) {
                listener.onBinderItemRemoved(binder);
            }
        });
        row.addView(chip);
        setVisibility(VISIBLE);
    }

    @Override
    public void addChannels(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            addChannel(binder);
        }
    }

    @Override
    public void removeChannel(UserBinder binder) {
        View chip = row.findViewWithTag(binder);
        if (chip != null) {
            row.removeView(chip);
        }
        setVisibility(row.getChildCount() == 0 ? GONE : VISIBLE);
    }
}
