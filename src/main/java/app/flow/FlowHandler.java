package app.flow;

import android.content.Context;

import com.belrazo.binder.ui.chat.CommandActionHandler;

import livechat.ChatFeedImpl;

/** The host's handler for an action on a file a chat message carries; it answers through the handler. */
public interface FlowHandler {
    void handle(Context context, ChatFeedImpl feed, CommandActionHandler handler);
}
