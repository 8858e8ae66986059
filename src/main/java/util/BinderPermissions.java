package util;

import app.model.BinderObject;

/** What the current user may do in a binder. */
public final class BinderPermissions {

    private BinderPermissions() {
    }

    /** Members may add to a binder unless it is deleted; no binder loaded yet: no. */
    public static boolean canWrite(BinderObject binder) {
        return binder != null && !binder.isDeleted();
    }
}
