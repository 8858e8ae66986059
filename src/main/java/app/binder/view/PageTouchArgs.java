package app.binder.view;

import android.view.View;
import androidx.core.util.Consumer;

import com.belrazo.binder.ui.pageview.PageViewFragment2;

/**
 * The fields are final and set once, but the referenced objects can still change.
 * Handed to the host's WillSubmitESignListener: called with the name to sign with, it resumes
 * the page view's sign confirmation as handled.
 */
public final class PageTouchArgs implements Consumer<String> {
    public final PageViewFragment2 pageView;
    public final View anchor;
    public final boolean enabled;

    public PageTouchArgs(PageViewFragment2 pageView, View anchor, boolean enabled) {
        this.pageView = pageView;
        this.anchor = anchor;
        this.enabled = enabled;
    }

    @Override
    public void accept(String name) {
        pageView.onSignConfirmAction(anchor, true, enabled, name);
    }
}
