package app.chat;

import app.model.Room;
import app.model.UserBinder;

/** A chat handed to outside code: the user's entry of the conversation (or a board without one). */
public class ChatBinderRef {
    private final UserBinder binder;
    private final Room room;

    public ChatBinderRef(UserBinder binder) {
        this.binder = binder;
        this.room = binder == null ? null : binder.getBoard();
    }

    public ChatBinderRef(Room room) {
        this.binder = null;
        this.room = room;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public UserBinder getUserBinder() {
        return binder;
    }

    public Room getRoom() {
        return room;
    }

    public String getBoardId() {
        return binder != null ? binder.getBoardId() : room.getBoardId();
    }
}
