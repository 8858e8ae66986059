package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The small mark shown beside a chat or an item that belongs to a flow (workflow) conversation.
 * Callers show or hide it; the image comes from the layout's src.
 */
public class WorkFlowIndicator extends AppCompatImageView {

    public WorkFlowIndicator(Context context) {
        super(context);
    }

    public WorkFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkFlowIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
