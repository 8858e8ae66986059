package app.user;

import app.model.User;

/** The person a one-to-one call rings. */
public class UserParticipant {
    private final User user;

    public UserParticipant(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        return user == null ? null : user.getUserId();
    }
}
