package detail;

import app.model.Room;

/** A board's details as fetched for a meet: the board and how many members it has. */
public class BinderDetail {
    private final Room room;
    private final int memberCount;

    public BinderDetail(Room room, int memberCount) {
        this.room = room;
        this.memberCount = memberCount;
    }

    public Room getRoom() {
        return room;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
