package app.jalvimex;

import app.model.User;

/** One row of a past meet's people list: a member or an invited person. */
public class ChatMessageAdapter {
    private final User user;

    public ChatMessageAdapter(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
