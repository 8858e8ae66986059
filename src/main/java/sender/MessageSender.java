package sender;

import com.belrazo.binder.ui.chat.BinderActionsInteractorImpl;

import livechat.ChatFeedImpl;

/**
 * The embedding app's listener that is told of each message sent from a screen (a page comment):
 * the message as a chat feed, and the action that sent it.
 */
public interface MessageSender {
    void send(Object context, ChatFeedImpl feed, BinderActionsInteractorImpl action);
}
