package app.model;

/** A chat as its board (room) and the name it was given. */
public class ChatBoard {
    private final Room room;

    public ChatBoard(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }

    public String getName() {
        return room.getName();
    }
}
