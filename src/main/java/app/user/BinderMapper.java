package app.user;

import app.core.AppContext;
import app.model.UserBinder;

/** Maps a board id to the signed-in user's entry of that board. */
public class BinderMapper {
    /** The user's entry of the board, or null when the user has none. */
    public static UserBinder toBinder(String boardId) {
        return AppContext.getInstance().getChannelManager().getBinderById(boardId);
    }

    public static UserBinder findUserBinder(String boardId) {
        return toBinder(boardId);
    }
}
