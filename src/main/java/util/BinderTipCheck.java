package util;

import app.core.AppContext;
import app.model.Room;
import app.model.UserBinder;

/**
 * Whether a business inbox still needs its tip: it has unread feeds, or the tip was not yet
 * dismissed. With an owner delegate, the delegate's unread feeds count as well.
 */
public class BinderTipCheck {
    private final Room room;
    private final boolean hasOwnerDelegate;

    public BinderTipCheck(Room room, boolean hasOwnerDelegate) {
        this.room = room;
        this.hasOwnerDelegate = hasOwnerDelegate;
    }

    public boolean hasUnreadFeeds() {
        if (room == null) return false;
        UserBinder b = AppContext.getInstance().getBinderManager().findBinderById(room.getBinderId());
        if (b == null) return false;
        return b.getUnreadCount() > 0 || (hasOwnerDelegate && b.getMentionCount() > 0);
    }

    public boolean isTipShown() {
        return room != null && room.getBoolean("is_inbox_tip_shown");
    }
}
