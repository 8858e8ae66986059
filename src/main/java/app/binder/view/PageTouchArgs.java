package app.binder.view;

import android.view.View;

import com.belrazo.binder.ui.pageview.PageViewFragment2;

/**
 * The fields are final and set once, but the referenced objects can still change.
 */
public final class PageTouchArgs implements hn.e_2 {
    public final PageViewFragment2 pageView;
    public final View anchor;
    public final boolean enabled;

    public PageTouchArgs(PageViewFragment2 pageView, View anchor, boolean enabled) {
        this.pageView = pageView;
        this.anchor = anchor;
        this.enabled = enabled;
    }
}
