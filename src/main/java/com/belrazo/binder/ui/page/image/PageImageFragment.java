package com.belrazo.binder.ui.page.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * A page's image that can be pinched to zoom (between 1x and 4x); resetZoom brings it back to
 * the whole page.
 */
public class PageImageFragment extends Fragment {
    public static final String ARG_IMAGE_PATH = "image_path";
    private static final float MAX_ZOOM = 4f;

    private ImageView image;
    private float zoom = 1f;

    public static PageImageFragment newInstance(String imagePath) {
        PageImageFragment fragment = new PageImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String path = getArguments() == null ? null : getArguments().getString(ARG_IMAGE_PATH);
        if (path != null) {
            Glide.with(this).load(path).into(image);
        }
        ScaleGestureDetector detector = new ScaleGestureDetector(inflater.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(@NonNull ScaleGestureDetector d) {
                        setZoom(zoom * d.getScaleFactor());
                        return true;
                    }
                });
        image.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        return image;
    }

    public float getZoom() {
        return zoom;
    }

    private void setZoom(float value) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, value));
        if (image != null) {
            image.setScaleX(zoom);
            image.setScaleY(zoom);
        }
    }

    /** Shows the whole page again. */
    public void resetZoom() {
        setZoom(1f);
    }
}
