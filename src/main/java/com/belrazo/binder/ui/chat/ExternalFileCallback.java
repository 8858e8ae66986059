package com.belrazo.binder.ui.chat;

import app.meet.ResultCallback;

/** Passes the host's outcome of opening an external file back to the chat that asked for it. */
public class ExternalFileCallback {

    private final ResultCallback<Void> callback;

    public ExternalFileCallback(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    public void onSuccess() {
        if (callback != null) callback.onSuccess(null);
    }

    public void onError(int errorCode, String message) {
        if (callback != null) callback.onError3(errorCode, message);
    }
}
