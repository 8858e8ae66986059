package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The spinner a transaction header shows while a step's action is being carried out. */
public class ProcessingView extends ProgressBar {
    private boolean processing;

    public ProcessingView(Context context) {
        super(context);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProcessing() {
        processing = true;
        setIndeterminate(true);
        setVisibility(VISIBLE);
    }

    public void stopProcessing() {
        processing = false;
        setVisibility(GONE);
    }

    public boolean isProcessing() {
        return processing;
    }
}
