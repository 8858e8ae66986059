package callback;

import com.belrazo.binder.ui.chat.BinderActionsInteractorImpl;
import esign.WillSubmitESignListener;
import livechat.ChatFeedImpl;
import sender.MessageSender;

/**
 * Asked for a value the embedding app provides (a display name, an object); as the name
 * listener, it is also asked before a signature with that name is submitted.
 */
public interface ValueCallback<T> extends WillSubmitESignListener<T>, MessageSender {
    T getValue(T key);

    /** As the listener of sent messages, it is asked for the value of each one sent. */
    @Override
    @SuppressWarnings("unchecked")
    default void send(Object context, ChatFeedImpl feed, BinderActionsInteractorImpl action) {
        getValue((T) feed);
    }
}
