/*
 * Builds the styled text for one kind of chat feed item and says how it is named, titled, deleted
 * and selected.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import app.pdfform.ChatFeedItem;
import app.model.Feed;

public interface ChatItemRenderer {
    SpannableStringBuilder buildSpannableText(Context context, ChatFeedItem chatFeedItem);

    String getDisplayName(Feed feed);

    String getTitle();

    boolean isDeletable();

    boolean isSelectable();
}
