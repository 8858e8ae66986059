/*
 * Declares an asynchronous source of UserBinder boards. Paged or full loads answer through a
 * ResultCallback, and registered BoardListeners receive lists of added, removed and changed
 * boards.
 */
package app.meet;

import app.model.UserBinder;

import java.util.Collection;
import java.util.List;

public interface BoardRepository {
    void addListener(BoardListener listener);

    void loadBoards(long offset, long limit, ResultCallback<Collection<UserBinder>> callback);

    void loadAllBoards(ResultCallback<Collection<UserBinder>> callback);

    public interface BoardListener {
        void onBoardsAdded(List<UserBinder> list);
        void onBoardsRemoved(List<UserBinder> list);
        void onBoardsChanged(List<UserBinder> list);
    }
}
