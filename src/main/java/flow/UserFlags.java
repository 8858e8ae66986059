package flow;

import app.links.FeatureChecks;
import app.model.User;

/** What a person's flags say about them in a flow: whether they're from outside the org. */
public final class UserFlags {
    private UserFlags() {
    }

    public static boolean isExternal(User user) {
        return user != null && FeatureChecks.isExternal(user);
    }
}
