package callback;

import com.belrazo.binder.ui.chat.BinderActionsInteractorImpl;

/**
 * Asked for a value the embedding app provides (a display name, an object); as the name
 * listener, it is also asked before a signature with that name is submitted.
 */
public interface ValueCallback<T> extends esign.WillSubmitESignListener<T>, sender.MessageSender {
    T getValue(T key);

    /** As the listener of sent messages, it is asked for the value of each one sent. */
    @Override
    @SuppressWarnings("unchecked")
    default void send(Object context, livechat.ChatFeedImpl feed, BinderActionsInteractorImpl action) {
        getValue((T) feed);
    }
}
