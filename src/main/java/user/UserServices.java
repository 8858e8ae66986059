package user;

import app.user.ControllerRegistry;

/**
 * The services a conversation's screen registers for others to reach, by board id and kind
 * ("ChatController" ...): the ones held by ControllerRegistry.
 */
public class UserServices {
    private static final UserServices INSTANCE = new UserServices();

    public static UserServices getInstance() {
        return INSTANCE;
    }

    /** The service of kind registered for boardId, or null when none is. */
    public Object getService(String boardId, String kind) {
        return ControllerRegistry.getInstance().getController(boardId, kind);
    }
}
