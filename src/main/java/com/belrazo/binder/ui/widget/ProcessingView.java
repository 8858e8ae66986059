package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shown over an action card while a step it sent is being processed: a small spinner in the
 * middle of the card.
 */
public class ProcessingView extends FrameLayout {
    public ProcessingView(Context context) {
        this(context, null);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows the spinner: a step was sent. */
    public void startProcessing() {
        setVisibility(VISIBLE);
    }

    /** Hides the spinner: the step's answer came back. */
    public void stopProcessing() {
        setVisibility(GONE);
    }
}
