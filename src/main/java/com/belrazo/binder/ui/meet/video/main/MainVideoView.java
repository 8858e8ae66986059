package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.video.VideoWindowMode;

/**
 * The meet's main video, one per meet: it moves into whichever frame owns it (the meet screen's
 * video frame, a floating window) and shows full size or minimized there.
 */
public class MainVideoView extends FrameLayout {

    public MainVideoView(Context context) {
        super(context);
    }

    /** Moves the video into the owner; null takes it out of its frame. */
    public void setOwnerView(ViewGroup owner) {
        if (getParent() == owner) {
            return;
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (owner != null) {
            owner.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setVideoWindowMode(VideoWindowMode mode) {
        setScaleX(mode == VideoWindowMode.kAVVideoWindowModeMinimized ? 0.3f : 1f);
        setScaleY(getScaleX());
    }

    /** Keeps the video clear of the controls under it. */
    public void setBottomMargin(int margin) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), margin);
    }
}
