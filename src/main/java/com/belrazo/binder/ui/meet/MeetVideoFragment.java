/*
 * Gives the live meet's shared video view a place on screen by making this fragment's video frame
 * its owner. The frame is handed over either at once, through attachOwnerView or setActive, or
 * when the view is made if the attach flag was set first; both ways need the video joined and the
 * video view present. onDestroyView takes ownership back only when the frame holds a child, and
 * frame clicks go to a listener found in onAttach.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseFragment;
import app.config.IdRes;
import app.config.LayoutRes;
import app.video.VideoWindowMode;

public class MeetVideoFragment extends BaseFragment implements MXVideoFrame.OnEventListener {
    private OnVideoFragmentActionListener listener;
    private MXVideoFrame videoFrame;
    private boolean attachOnViewCreated = false;

    public interface OnVideoFragmentActionListener {
        void onVideoFrameClicked();
    }

    @Override
    public void onVideoFrameEvent(MXVideoFrame frame) {
        if (listener != null) {
            listener.onVideoFrameClicked();
        }
    }

    public void attachOwnerView() {
        // Does nothing before onViewCreated or after onDestroyView, since videoFrame is null then.
        if (LiveMeetManager.getInstance().isVideoJoined() && LiveMeetManager.getInstance().getVideoView() != null && videoFrame != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(videoFrame);
        }
    }

    /** Shows the meet's video here now if it can (see attachOwnerView). */
    public void ensureReady() {
        attachOwnerView();
    }

    /** The video panel is the one shown: the video goes here, now and when the view is made. */
    public void setActive(boolean active) {
        setAttachOnViewCreated(active);
        if (active) {
            attachOwnerView();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is preferred over a parent fragment; a host that is neither fails at
        // once with an exception.
        if (activity instanceof OnVideoFragmentActionListener) {
            this.listener = (OnVideoFragmentActionListener) activity;
        } else if (getParentFragment() instanceof OnVideoFragmentActionListener) {
            this.listener = (OnVideoFragmentActionListener) getParentFragment();
        } else {
            throw new IllegalStateException("The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
        }
    }

    @Override
    public void onDestroyView() {
        // A frame with no child never received the video, so the shared view keeps its current
        // owner; nulling videoFrame afterwards turns later attach calls into no-ops.
        if (this.videoFrame.getChildCount() != 0 && LiveMeetManager.getInstance().getVideoView() != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(null);
        }
        this.videoFrame = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that frame clicks after detach reach no one.
        this.listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.videoFrame = (MXVideoFrame) view.findViewById(IdRes.video_frame);
        this.videoFrame.setOnEventListener(this);
        // Only this path also resets the window mode to normal; attachOwnerView leaves the mode as
        // it is.
        if (this.attachOnViewCreated && LiveMeetManager.getInstance().isVideoJoined() && LiveMeetManager.getInstance().getVideoView() != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(this.videoFrame);
            LiveMeetManager.getInstance().getVideoView().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    public void setAttachOnViewCreated(boolean attachOnViewCreated) {
        this.attachOnViewCreated = attachOnViewCreated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_meet_video, container, false);
    }

    @Override
    public void onDestroy() {
        MeetVideoFragment.super.onDestroy();
    }
}
