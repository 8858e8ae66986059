package app.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The controllers of the conversations open now (a chat's "ChatController" ...), by board id and
 * kind: a screen registers its controller while it shows the conversation and unregisters it when
 * it closes, so other screens can act through it. Null when none is open.
 */
public class ControllerRegistry {
    private static final ControllerRegistry INSTANCE = new ControllerRegistry();

    private final Map<String, Object> controllers = new ConcurrentHashMap<>();

    public static ControllerRegistry getInstance() {
        return INSTANCE;
    }

    public static ControllerRegistry get() {
        return INSTANCE;
    }

    public static ControllerRegistry instance() {
        return INSTANCE;
    }

    private static String key(String boardId, String kind) {
        return boardId + "/" + kind;
    }

    public void register(String boardId, String kind, Object controller) {
        controllers.put(key(boardId, kind), controller);
    }

    /** Removes the controller only if it is still the one registered. */
    public void unregister(String boardId, String kind, Object controller) {
        controllers.remove(key(boardId, kind), controller);
    }

    public Object getController(String boardId, String kind) {
        return boardId == null ? null : controllers.get(key(boardId, kind));
    }

    public Object get(String boardId, String kind) {
        return getController(boardId, kind);
    }

    /** Drops whatever controller of that kind the conversation has. */
    public void remove(String boardId, String kind) {
        if (boardId != null) controllers.remove(key(boardId, kind));
    }
}
