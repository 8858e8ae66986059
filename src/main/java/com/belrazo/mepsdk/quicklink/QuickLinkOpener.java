package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import app.callback.CompletionListener;
import flow.FlowItem;

/** Opens a quick link of a profile: completes with the conversation the link points at. */
public class QuickLinkOpener {
    public static QuickLinkOpener forItem(FlowItem item) {
        return new QuickLinkOpener();
    }

    public void open(FlowItem item, CompletionListener<String> callback) {
        if (TextUtils.isEmpty(item.getBinderId())) {
            callback.onError(404, "quick link has no conversation");
        } else {
            callback.onCompleted(item.getBinderId());
        }
    }
}
