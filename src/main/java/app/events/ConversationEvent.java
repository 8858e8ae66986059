package app.events;

import app.model.UserBinder;

/** Posted on the EventBus once a conversation with a contact has been started. */
public class ConversationEvent {
    private final UserBinder binder;

    public ConversationEvent(UserBinder binder) {
        this.binder = binder;
    }

    public UserBinder getBinder() {
        return binder;
    }
}
