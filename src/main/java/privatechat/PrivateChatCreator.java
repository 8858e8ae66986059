package privatechat;

import java.util.List;

import app.callback.CompletionListener;
import app.core.AppContext;
import app.core.ContactDirectory;
import app.model.User;
import chat.ChatStarter;

/**
 * Opens the one-to-one chat with a person: the existing direct conversation, or a new one (named
 * after them) with them invited. The listener gets the conversation's board id.
 */
public class PrivateChatCreator {
    private final CompletionListener<String> listener;

    public PrivateChatCreator(CompletionListener<String> listener) {
        this.listener = listener;
    }

    /** userId: the person's user id, one of the user's contacts or fellow org members. */
    public void create(final String userId) {
        if (userId == null || userId.isEmpty()) {
            listener.onError(404, "no such user");
            return;
        }
        AppContext.getInstance().getContactDirectory().loadPage(user -> userId.equals(user.getUserId()), 0, true, true,
                new ContactDirectory.PageCallback() {
                    @Override
                    public void onError(int code, String message) {
                        listener.onError(code, message);
                    }

                    @Override
                    public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {
                        User person = users.isEmpty() ? new User(userId, userId) : users.get(0);
                        new ChatStarter(true, listener).start(person);
                    }
                });
    }
}
