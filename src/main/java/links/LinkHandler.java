package links;

import android.net.Uri;

import app.model.Group2;

/**
 * Handles one kind of deep link (join a group, go home ...) once the app knows the current
 * organization. A handler is made for a link; matchesLink says whether it is the handler's kind,
 * handleLink does the work and reports to the handler's view or callback.
 */
public abstract class LinkHandler {
    public final Uri uri;

    protected LinkHandler(Uri uri) {
        this.uri = uri;
    }

    /** Whether the link is of this handler's kind; a handler made for one link takes it. */
    public boolean matchesLink() {
        return uri != null;
    }

    public abstract void handleLink(Group2 currentGroup);

    /** True when handleLink completes the link by itself, with nothing left for the caller to open. */
    public boolean isHandled() {
        return false;
    }

    /** The screen a handler reports to while it works. */
    public interface View {
        void showProgress();

        void hideProgress();

        /** The link could not be followed. */
        void onLinkFailed();

        /** The link is of a kind this app does not follow. */
        void onLinkUnsupported();
    }

    /** What a handler tells whoever asked it to follow a link. */
    public interface LinkCallback {
    }
}
