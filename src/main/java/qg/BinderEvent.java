package qg;

import app.core.AppContext;
import app.model.Attachment;
import app.model.UserBinder;
import members.ui.MemberItem;

/** Posted on the EventBus when something happens to a binder: what (an action or a code), which binder, with what. */
public class BinderEvent {
    /** Code of files deleted from a binder (data: their sizes). */
    public static final int FILES_DELETED = 508;

    public enum Action { CREATE_FOLDER, CREATE_WHITEBOARD }

    /** What happened to a member of the binder (data: the member's MemberItem). */
    public enum Type { JOINED, LEFT, UPDATED }

    /** What happened to a binder's feeds (a local board's feeds created on the server ...). */
    public enum EventType { FEED_CREATED }

    private EventType eventType;

    public BinderEvent(EventType eventType, String binderId, Object data) {
        this((Action) null, binderId, data);
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    private Type type;
    private String details;

    public BinderEvent(Type type, MemberItem member) {
        this(null, 0, null, member);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** The binder the event is about: the data when it is one, else the user's binder of that id. */
    public UserBinder getBinder() {
        if (data instanceof UserBinder) {
            return (UserBinder) data;
        }
        return binderId == null ? null : AppContext.getInstance().getChannelManager().getBinderById(binderId);
    }

    /** A new whiteboard's folder (CREATE_WHITEBOARD). */
    public Attachment getWhiteboardData() {
        return data instanceof Attachment ? (Attachment) data : null;
    }

    /** A new whiteboard's title. */
    public String getDetails() {
        return details;
    }

    public BinderEvent setDetails(String details) {
        this.details = details;
        return this;
    }

    /** A new folder's name (CREATE_FOLDER), read back with getDetails. */
    public BinderEvent setFolderName(String name) {
        return setDetails(name);
    }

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
