package privatechat;

import app.callback.CompletionListener;
import app.model.User;
import chat.ChatStarter;

/**
 * Opens the one-to-one chat with a person: the existing direct conversation, or a new one with
 * them invited. The listener gets the conversation's board id.
 */
public class PrivateChatCreator {
    private final CompletionListener<String> listener;

    public PrivateChatCreator(CompletionListener<String> listener) {
        this.listener = listener;
    }

    /** userId: the person's user id. */
    public void create(String userId) {
        if (userId == null || userId.isEmpty()) {
            listener.onError(404, "no such user");
            return;
        }
        new ChatStarter(true, listener).start(new User(userId, userId));
    }
}
