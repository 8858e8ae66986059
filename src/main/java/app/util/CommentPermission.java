package app.util;

import app.model.Room;

/** Whether a chat's comments may still be edited or deleted: not once it is inactive, nor while it is locked unless the lock is ignored. */
public class CommentPermission {
    private final boolean open;

    public CommentPermission(Room room, boolean ignoreLock) {
        open = room != null && !room.isInactive() && (ignoreLock || !room.isLocked());
    }

    public boolean isEditable() {
        return open;
    }

    public boolean isDeletable() {
        return open;
    }
}
