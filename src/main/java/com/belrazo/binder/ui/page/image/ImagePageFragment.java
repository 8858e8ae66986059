package com.belrazo.binder.ui.page.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * The content of an image page (a page's rendered image under "image_path"): position comments
 * are dropped on it by dragging, and a clip (a recorded snippet shown over it) can be laid on top
 * and dismissed.
 */
public class ImagePageFragment extends Fragment {
    public static final String ARG_IMAGE_PATH = "image_path";

    private View.OnDragListener positionCommentDragListener;
    private FrameLayout root;
    private View clip;

    public static ImagePageFragment newInstance(String imagePath) {
        ImagePageFragment fragment = new ImagePageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = new FrameLayout(inflater.getContext());
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String path = getArguments() == null ? null : getArguments().getString(ARG_IMAGE_PATH);
        if (path != null) {
            Glide.with(this).load(path).into(image);
        }
        root.setOnDragListener(positionCommentDragListener);
        return root;
    }

    /** Position comments dragged onto the page are dropped through this listener. */
    public void setPositionCommentDragListener(View.OnDragListener listener) {
        positionCommentDragListener = listener;
        if (root != null) {
            root.setOnDragListener(listener);
        }
    }

    public boolean isClipShowing() {
        return clip != null;
    }

    /** Takes the clip off the page. */
    public void dismissClip() {
        if (clip != null && root != null) {
            root.removeView(clip);
        }
        clip = null;
    }
}
