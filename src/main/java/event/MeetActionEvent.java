package event;

import app.model.UserBinder;

/**
 * A meet action asked for on a local board, posted again once the board is synced and its
 * binder loaded: the action, the local board's key and the binder it became.
 */
public class MeetActionEvent {

    public enum ActionType {
        NAVIGATE_TO_CALL_NOW,
        VIDEO_MEET_NOW,
        VOICE_MEET_NOW
    }

    private final ActionType actionType;
    private final String localKey;
    private final UserBinder binder;

    public MeetActionEvent(ActionType actionType, String localKey, UserBinder binder) {
        this.actionType = actionType;
        this.localKey = localKey;
        this.binder = binder;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getLocalKey() {
        return localKey;
    }

    public UserBinder getBinder() {
        return binder;
    }
}
