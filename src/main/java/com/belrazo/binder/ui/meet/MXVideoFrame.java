package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame the meet's video shows in; a tap on it is reported to its listener. */
public class MXVideoFrame extends FrameLayout {
    public interface OnEventListener {
        void onVideoFrameEvent(MXVideoFrame frame);
    }

    private OnEventListener listener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (listener != null) listener.onVideoFrameEvent(this);
        });
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }
}
