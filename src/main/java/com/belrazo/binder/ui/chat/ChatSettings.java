package com.belrazo.binder.ui.chat;

import app.config.FeatureFlags;
import app.config.FeatureFlags2;

/** How the chat lists its feeds in this app. */
public final class ChatSettings {
    private ChatSettings() {
    }

    /** The chat shows messages only: system feeds (joins, e-sign steps ...) are left out. */
    public static boolean filtersExtraFeeds() {
        return FeatureFlags.getInstance().isEnabled(FeatureFlags2.ff_chat_messages_only);
    }
}
