package app.board;

import java.util.HashMap;
import java.util.Map;

/** Counts the holders of each open board; a board is released when its last holder lets go. */
public class BoardTracker {
    private static final BoardTracker INSTANCE = new BoardTracker();
    private final Map<String, Integer> holders = new HashMap<>();

    public static BoardTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void hold(String boardId) {
        holders.merge(boardId, 1, Integer::sum);
    }

    public synchronized void release(String boardId) {
        holders.computeIfPresent(boardId, (id, n) -> n > 1 ? n - 1 : null);
    }
}
