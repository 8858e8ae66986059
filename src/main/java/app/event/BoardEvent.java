package app.event;

/**
 * Posted on the app's event bus when something happens on a board: the board, the kind of event
 * (a numeric code) and the sequence of the item concerned.
 */
public final class BoardEvent {
    private final String boardId;
    private final int type;
    private final long sequence;

    private BoardEvent(String boardId, int type, long sequence) {
        this.boardId = boardId;
        this.type = type;
        this.sequence = sequence;
    }

    public static BoardEvent create(String boardId, int type, long sequence) {
        return new BoardEvent(boardId, type, sequence);
    }

    public String getBoardId() {
        return boardId;
    }

    public int getType() {
        return type;
    }

    public long getSequence() {
        return sequence;
    }
}
