package app.event;

import app.model.UserBinder;

/**
 * Posted on the event bus about an action's object: for CREATE_ACTION_OBJ, the local board
 * (objectId) has been synced to the server as the given board.
 */
public class ActionObjectEvent {

    public enum Type {
        CREATE_ACTION_OBJ
    }

    private final Type type;
    private final String objectId;
    private final UserBinder binder;

    public ActionObjectEvent(Type type, String objectId, UserBinder binder) {
        this.type = type;
        this.objectId = objectId;
        this.binder = binder;
    }

    public Type getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }

    public UserBinder getBinder() {
        return binder;
    }
}
