package app.user;

import app.board.BoardUtils;
import app.callback.CompletionListener;
import app.core.AppContext;
import app.model.UserBinder;

/** Maps a board id to the signed-in user's entry of that board. */
public class BinderMapper {
    /** The user's entry of the board, or null when the user has none. */
    public static UserBinder toBinder(String boardId) {
        return AppContext.getInstance().getChannelManager().getBinderById(boardId);
    }

    /** The user's entry of the meet's board (the meet id is its board id). */
    public static void loadMeetByMeetId(String meetId, CompletionListener<UserBinder> listener) {
        BoardUtils.fetchBinder(meetId, null, listener);
    }

    public static UserBinder getBinderById(String boardId) {
        return toBinder(boardId);
    }

    public static UserBinder findUserBinder(String boardId) {
        return toBinder(boardId);
    }
}
