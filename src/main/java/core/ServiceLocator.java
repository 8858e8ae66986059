package core;

import app.user.ControllerRegistry;

/**
 * The controllers screens share (a global search's "GlobalSearchController" ...), by board id and
 * kind, kept in ControllerRegistry; a null board id names one not tied to a conversation.
 */
public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public void register(String boardId, String kind, Object controller) {
        ControllerRegistry.getInstance().register(boardId == null ? "" : boardId, kind, controller);
    }

    public void unregister(String boardId, String kind, Object controller) {
        ControllerRegistry.getInstance().unregister(boardId == null ? "" : boardId, kind, controller);
    }

    public Object get(String boardId, String kind) {
        return ControllerRegistry.getInstance().getController(boardId == null ? "" : boardId, kind);
    }
}
