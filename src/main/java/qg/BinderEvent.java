package qg;

/** Posted on the EventBus when something happens to a binder: what (an action or a code), which binder, with what. */
public class BinderEvent {
    /** Code of files deleted from a binder (data: their sizes). */
    public static final int FILES_DELETED = 508;

    public enum Action { CREATE_FOLDER, CREATE_WHITEBOARD }

    private final Action action;
    private final int code;
    private final String binderId;
    private final Object data;

    public BinderEvent(Action action, String binderId, Object data) {
        this(action, 0, binderId, data);
    }

    private BinderEvent(Action action, int code, String binderId, Object data) {
        this.action = action;
        this.code = code;
        this.binderId = binderId;
        this.data = data;
    }

    public static BinderEvent create(String binderId, int code, Object data) {
        return new BinderEvent(null, code, binderId, data);
    }

    public Action getAction() {
        return action;
    }

    public int getCode() {
        return code;
    }

    public String getBinderId() {
        return binderId;
    }

    public Object getData() {
        return data;
    }
}
