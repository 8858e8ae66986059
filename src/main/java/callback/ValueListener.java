package callback;

import hn.MeetLinkListener;

/** Receives a value (the live chats list, a subscription id, the context a meeting link was found in). */
public interface ValueListener<T> extends MeetLinkListener<T> {
    void onValue(T value);

    @Override
    default void handle(T value) {
        onValue(value);
    }
}
