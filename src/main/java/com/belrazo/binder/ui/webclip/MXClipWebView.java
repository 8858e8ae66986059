package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view of the quick link browser, over which a ClipOverlay selects an area to clip. */
public class MXClipWebView extends WebView {
    public MXClipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
