package util;

import app.model.Room;
import app.util.BinderUtil;

/** What the user may do with the document shown: edit it once it is open in a conversation they can change, and manage (sign) it as the owner. */
public class ItemPermissions {
    private final Room binder;
    private final boolean opened;

    public ItemPermissions(Room binder, boolean opened) {
        this.binder = binder;
        this.opened = opened;
    }

    public boolean canEdit() {
        return opened && binder != null && !BinderUtil.isReadOnly(binder);
    }

    public boolean canManage() {
        return canEdit() && binder.getAccessType() >= 300;
    }
}
