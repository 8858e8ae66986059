package app.core;

import app.model.BinderMember;
import app.model.Room;
import app.model.UserBinder;

/** Relation conversations with a client: the client is the member marked as such. */
public final class ClientChannels {
    private ClientChannels() {
    }

    public static BinderMember getClientMember(Room room) {
        if (room == null) return null;
        for (BinderMember member : room.getAllUsers()) {
            if (member.isClient()) return member;
        }
        return null;
    }

    public static BinderMember getClientMember(UserBinder binder) {
        return binder == null ? null : getClientMember(binder.getBoard());
    }

    public static boolean isClientChannel(Room room) {
        return room != null && room.isRelation() && getClientMember(room) != null;
    }

    public static boolean isClientChannel(UserBinder binder) {
        return binder != null && binder.isRelation() && getClientMember(binder) != null;
    }
}
