package events;

/**
 * Posted on the event bus when items of a binder change: the code says what happened (508 files
 * deleted, and the e-sign codes), boardId which binder, payload the item sequence(s).
 */
public class ItemEvent {
    private final int code;
    private final Object boardId;
    private final Object payload;

    public ItemEvent(int code, Object boardId, Object payload) {
        this.code = code;
        this.boardId = boardId;
        this.payload = payload;
    }

    public int getCode() {
        return code;
    }

    public Object getBoardId() {
        return boardId;
    }

    public Object getPayload() {
        return payload;
    }
}
