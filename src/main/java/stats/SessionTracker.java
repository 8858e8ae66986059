package stats;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records when each conversation was last opened in this process (board id to time in ms). */
public final class SessionTracker {
    private static final Map<String, Long> STARTED = new LinkedHashMap<>();

    private SessionTracker() {
    }

    public static synchronized void start(String boardId) {
        if (boardId != null) {
            STARTED.put(boardId, System.currentTimeMillis());
        }
    }

    public static synchronized Long getStartTime(String boardId) {
        return STARTED.get(boardId);
    }
}
