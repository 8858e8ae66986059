package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import app.bbcode.BBCode;

/** Message text view: a tap reaches the listener as a content click, a long press as a view long click. */
public class FlexibleRichTextView extends AppCompatTextView {
    public interface OnViewClickListener {
        boolean onViewLongClick(View view);

        default void onViewClick(View view) {
        }

        default void onImageClick(ImageView imageView) {
        }

        default void onBBCodeClick(BBCode bbCode) {
        }

        default void onContentClick(View view) {
        }
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        setOnClickListener(listener == null ? null : listener::onContentClick);
        setOnLongClickListener(listener == null ? null : listener::onViewLongClick);
    }
}
