package ci;

import android.text.TextUtils;

import app.core.AppContext;
import app.core.ClientFactory;
import app.model.User;

/**
 * Finds the fuller record of a person shown in a conversation: the signed-in user's own relation
 * with them (name, email, phone as that user knows them).
 */
public final class UserResolver {
    private UserResolver() {
    }

    /**
     * The signed-in user's relation with user, when the conversation is theirs (ownerId is the
     * signed-in user or unknown); null when there is none, so the caller keeps user as it is.
     */
    public static User resolve(String ownerId, User user) {
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            return null;
        }
        String me = ClientFactory.getApiClient().getUserId();
        if (!TextUtils.isEmpty(ownerId) && !ownerId.equals(me)) {
            return null;
        }
        return AppContext.getInstance().getRelationDirectory().getRelation(user.getUserId());
    }
}
