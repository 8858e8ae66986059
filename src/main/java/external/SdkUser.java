package external;

import app.model.User;
import app.user.UserParticipant;

/** A user as handed to the embedding app's listeners and to a call. */
public class SdkUser extends UserParticipant {
    public SdkUser(User user) {
        super(user);
    }
}
