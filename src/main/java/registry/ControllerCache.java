package registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Controllers kept per conversation and kind (e.g. the "ChatController" of a board) so screens of the
 * same conversation share one.
 */
public final class ControllerCache {
    private static final ControllerCache INSTANCE = new ControllerCache();
    private final Map<String, Object> controllers = new HashMap<>();

    private ControllerCache() {
    }

    public static ControllerCache getInstance() {
        return INSTANCE;
    }

    private static String key(String boardId, String kind) {
        return boardId + '/' + kind;
    }

    /** The controller of this kind for the board, or null. */
    public synchronized Object get(String boardId, String kind) {
        return controllers.get(key(boardId, kind));
    }

    public synchronized void put(String boardId, String kind, Object controller) {
        controllers.put(key(boardId, kind), controller);
    }

    public synchronized Object remove(String boardId, String kind) {
        return controllers.remove(key(boardId, kind));
    }
}
