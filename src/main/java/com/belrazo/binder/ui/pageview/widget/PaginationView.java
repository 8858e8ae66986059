/*
 * A LinearLayout that inflates its own child layout and exposes a title text and a toggle for its
 * icon and extra views.
 */
package com.belrazo.binder.ui.pageview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.IdRes;
import app.config.LayoutRes;

public class PaginationView extends LinearLayout {
    private TextView titleText;
    private ImageView iconView;
    private View extraView;

    public PaginationView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as parent attaches the children directly, so the lookups below
        // search them; an id absent from the layout leaves its field null, which each setter
        // checks before use.
        View root = inflater.inflate(LayoutRes.pagination_view, this);
        titleText = root.findViewById(IdRes.pagination_title);
        iconView = root.findViewById(IdRes.pagination_icon);
        extraView = root.findViewById(IdRes.pagination_extra);
    }

    /**
     * GONE also frees the space the icon and extra views take in the row.
     */
    public void setControlsVisible(boolean visible) {
        if (iconView != null) {
            iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (extraView != null) {
            extraView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setText(String text) {
        if (titleText != null) {
            titleText.setText(text);
        }
    }
}
