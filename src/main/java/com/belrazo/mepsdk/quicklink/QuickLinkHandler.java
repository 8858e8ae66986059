package com.belrazo.mepsdk.quicklink;

import android.content.Context;

import flows.ActionsState;

/**
 * The app's opener of quick links (registered at start through FeatureFlags.setQuickLinkHandler):
 * a link opens in the quick-link browser, from the Application context when no screen is given.
 */
public class QuickLinkHandler {
    private final Context context;

    public QuickLinkHandler(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void open(Context from, ActionsState link) {
        Context ctx = from != null ? from : context;
        ctx.startActivity(QuickLinkBrowser.createIntent(ctx, link));
    }
}
