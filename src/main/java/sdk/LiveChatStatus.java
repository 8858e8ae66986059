package sdk;

/**
 * Where a live chat with an agent stands, by the routing status of its board: waiting for an
 * agent (10), served by an agent (20), closed (30).
 */
public enum LiveChatStatus {
    MEPLiveChatWaiting(10),
    MEPLiveChatInProgress(20),
    MEPLiveChatClosed(30);

    private final int value;

    LiveChatStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
