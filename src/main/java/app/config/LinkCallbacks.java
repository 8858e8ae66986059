package app.config;

import android.net.Uri;

/** Where the app's links go once resolved: the host app registers the listener that opens them. */
public final class LinkCallbacks {
    public interface UriListener {
        void onOpenUri(Uri uri);
    }

    private static UriListener uriListener;

    private LinkCallbacks() {
    }

    public static UriListener getUriListener() {
        return uriListener;
    }

    public static void setUriListener(UriListener listener) {
        uriListener = listener;
    }
}
