package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.meet.PresenceApi;

/** A person's presence as a coloured dot (the colours of MXPresenceTextView). */
public class MXPresenceImageView extends AppCompatImageView {
    private int status = PresenceApi.STATUS_OFFLINE;

    public MXPresenceImageView(Context context) {
        super(context);
    }

    public MXPresenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXPresenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(MXPresenceTextView.statusColor(status));
        setImageDrawable(dot);
        setContentDescription(MXPresenceTextView.statusName(status));
    }
}
