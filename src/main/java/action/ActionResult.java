package action;

import app.model.UserBinder;

/**
 * An action handed to the host app to run itself: the binder (meeting) it is about.
 */
public class ActionResult {
    private final UserBinder binder;

    public ActionResult(UserBinder binder) {
        this.binder = binder;
    }

    public UserBinder getBinder() {
        return binder;
    }
}
