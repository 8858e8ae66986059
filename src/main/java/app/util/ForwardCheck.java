package app.util;

import app.model.Room;

/**
 * Whether messages of a conversation may be forwarded elsewhere: never from an archived, locked or
 * anonymous conversation; in a workspace only when the conversation lets members share.
 */
public class ForwardCheck {
    private final Room binder;
    private final boolean inWorkspace;

    public ForwardCheck(Room binder, boolean inWorkspace) {
        this.binder = binder;
        this.inWorkspace = inWorkspace;
    }

    public boolean canForward() {
        if (binder == null) {
            return true;
        }
        if (binder.isLocked() || binder.isAnonymousBoard()) {
            return false;
        }
        if (binder.getUserBinder() != null && binder.getUserBinder().isArchived()) {
            return false;
        }
        return !inWorkspace || !binder.getBoolean("is_share_disabled");
    }
}
