package app.meet;

import app.core.Filter2;

import app.flow2.TextMessagePayload;
import app.model.Binder2;
import app.model.BoardRole;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;
import app.model.Room;
import app.model.Task;
import app.model.User;
import app.listener.ConnectionListener;
import app.access.AccessLevel;

import java.util.List;

/**
 * Operations on boards, their members and activities. Results of asynchronous calls arrive through
 * the ResultCallback argument.
 */
public interface BoardService {

    /**
     * Receives changes for the board bound with attachListener.
     */
    interface BoardListener {

        /**
         * Member changes arrive as lists, so one call may cover several members.
         */
        void onMembersAdded(List<Binder2> binder2List);

        void onMembersRemoved(List<Binder2> binder2List);

        void onMembersChanged(List<Binder2> binder2List);

        void onBoardUpdated();

        void onBoardClosed();

        void onBoardRefreshed();

        /**
         * Activity changes also arrive as lists of Feed.
         */
        void onActivitiesAdded(List<Feed> feedList);

        void onActivitiesUpdated(List<Feed> feedList);

        void onActivitiesDeleted(List<Feed> feedList);
    }

    void setListener(ConnectionListener connectionListener);

    void setObserver(Filter2<TextMessagePayload> observer);

    // boards
    void listBoards(ResultCallback<List<Binder2>> callback);

    void setReadOnly(boolean readOnly, ResultCallback<Void> callback);

    void setPermissions(User user, boolean canInvite, boolean canPost, boolean canAddFile, ResultCallback<Void> callback);

    /**
     * deleteBoard and setArchived identify the board by a numeric id, unlike updateBoard, which
     * takes a Comment.
     */
    void deleteBoard(long commentId, ResultCallback<Void> callback);

    void setArchived(long groupId, boolean isMuted, ResultCallback<Void> callback);

    /**
     * The created board is delivered to the callback as a Comment, the same type updateBoard and
     * followBoard take.
     */
    void createBoard(String name,
                     String contact,
                     List<String> invitees,
                     String description,
                     long attachmentId,
                     AccessLevel level,
                     TextMessagePayload sendMessages,
                     ResultCallback<Comment> callback);

    void setMute(String contact, boolean isMuted, boolean isTeam, ResultCallback<Void> callback);

    void setNotification(long groupId, boolean isTeam, boolean isAll, ResultCallback<Void> callback);

    void setVisibility(boolean visibility, boolean isMuted, ResultCallback<Void> callback);

    void updateBoard(Comment board,
                     String newName,
                     String newDescription,
                     List<String> invitees,
                     AccessLevel level,
                     TextMessagePayload postMessages,
                     ResultCallback<Void> callback);

    void followBoard(Comment comment, ResultCallback<Void> callback);

    /**
     * sendInvitation controls whether the added members are invited.
     */
    void addMembers(List<Item> items, boolean sendInvitation, ResultCallback<Void> callback);


    void updateMember(Binder2 binder, ResultCallback<Void> callback);

    void removeMembers(List<Item> items, ResultCallback<Void> callback);

    // board
    void setTitle(String newName, ResultCallback<Void> callback);

    void searchBoards(Room room, String key, boolean searchAllGroups, ResultCallback<Task> callback);

    void inviteMember(BoardRole role, ResultCallback<Task> callback);

    /**
     * Binds the listener to the given Task; a later call replaces the listener it sets.
     */
    void attachListener(Task roomInfo, BoardListener listener);

    void listActivities(ResultCallback<List<Feed>> callback);

    void refreshBoards(ResultCallback<Void> callback);

    void clear();
}
