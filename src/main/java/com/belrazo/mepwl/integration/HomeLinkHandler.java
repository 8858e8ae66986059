/*
 * Link handler that reports success to its optional callback each time a link is handled, and
 * claims every link as handled.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import app.model.Group2;

import com.belrazo.util.Log;

import links.LinkHandler;

class HomeLinkHandler extends LinkHandler {

    private final HomeLinkCallback listener;

    public HomeLinkHandler(Uri uri, HomeLinkCallback listener) {
        super(uri);
        Log.d(TAG, "HomeLinkHandler: ");
        this.listener = listener;
    }

    @Override
    public void handleLink(Group2 group) {
        Log.d(TAG, "handleLink: ");
        // A null listener is allowed, and handling then does nothing beyond logging.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Returns true unconditionally, whatever the uri or group.
     */
    @Override
    public boolean isHandled() {
        return true;
    }

    public interface HomeLinkCallback extends LinkCallback {
        void onSuccess();
    }

    private static final String TAG = "d";
}
