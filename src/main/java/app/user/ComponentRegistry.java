package app.user;

/** The controllers of the open conversations, looked up by board id and kind (ControllerRegistry's). */
public final class ComponentRegistry {
    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    private ComponentRegistry() {
    }

    public static ComponentRegistry get() {
        return INSTANCE;
    }

    public Object getComponent(String boardId, String kind) {
        return ControllerRegistry.getInstance().getController(boardId, kind);
    }
}
