/*
 * Declares the service behind a board or conversation: boards, members, permissions, binders,
 * profile and meetings, each reporting through a ResultCallback. It also declares a BoardListener
 * and a ListListener for pushed changes. Most members are abstract. The default methods either
 * forward an alternative name to an abstract method, or, for comment update and delete, build an
 * ApiRequest themselves and send it through ClientFactory.getApiClient(). Those two behave the
 * same for every implementation.
 */
package app.meet;

import app.core.ClientFactory;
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

import java.util.ArrayList;
import java.util.List;
import app.flow2.ChatSearchRequest;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import java.util.Collection;
import java.util.Map;
import model.FeedActivity;

public interface BoardService {

    /**
     * Receiver for changes pushed about one attached board: member lists as Binder2, whole-board
     * updates, closing and refresh, and activity lists as FeedActivity.
     */
    interface BoardListener {

        void onMembersAdded(List<Binder2> binder2List);

        void onMembersRemoved(List<Binder2> binder2List);

        void onMembersChanged(List<Binder2> binder2List);

        void onBoardUpdated();

        void onBoardClosed();

        void onBoardRefreshed();

        void onActivitiesAdded(List<FeedActivity> feedList);

        void onActivitiesUpdated(List<FeedActivity> feedList);

        void onActivitiesDeleted(List<FeedActivity> feedList);
    }

    void setListener(ConnectionListener connectionListener);

    /**
     * setPreActionHandler passes null straight through here when its handler is null.
     */
    void setObserver(Filter2<TextMessagePayload> observer);

    // boards
    void listBoards(ResultCallback<List<Binder2>> callback);

    void setReadOnly(boolean readOnly, ResultCallback<Void> callback);

    void setPermissions(User user, boolean canInvite, boolean canPost, boolean canAddFile, ResultCallback<Void> callback);

    void deleteBoard(long commentId, ResultCallback<Void> callback);

    void setArchived(long groupId, boolean isMuted, ResultCallback<Void> callback);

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

    void addMemberItems(List<Item> items, boolean sendInvitation, ResultCallback<Void> callback);


    void updateMember(Binder2 binder, ResultCallback<Void> callback);

    void removeMembers(List<Item> items, ResultCallback<Void> callback);

    // board
    void setTitle(String newName, ResultCallback<Void> callback);

    void searchBoards(Room room, String key, boolean searchAllGroups, ResultCallback<Task> callback);

    /**
     * inviteMember is overloaded on BoardRole and UserBinder, so a bare null first argument is
     * ambiguous and will not compile; cast it to pick an overload.
     */
    void inviteMember(BoardRole role, ResultCallback<Task> callback);

    /** Copies the to-do this service is attached to into the target conversation. */
    void inviteMember(UserBinder target, ResultCallback<Task> callback);

    void attachListener(Task roomInfo, BoardListener listener);

    void listActivities(ResultCallback<List<Feed>> callback);

    void refreshBoards(ResultCallback<Void> callback);

    void clear();

    // Disconnect
    void disconnect();

    // ---- the chat screen's names for a to-do's service ----
    default void init(Task task, BoardListener listener) {
        // Pure alias: the Task and listener reach attachListener unchanged, so overriding
        // attachListener also changes init.
        attachListener(task, listener);
    }

    default void cleanup() {
        // Only disconnect is called; clear is not reached on this path and must be called
        // separately if needed.
        disconnect();
    }

    default void setDelegate(Object delegate) {
        // Only a ConnectionListener is accepted; any other object, and null, is ignored. So
        // setDelegate(null) does not touch the current listener, whereas setListener(null) would
        // be passed through.
        if (delegate instanceof ConnectionListener) setListener((ConnectionListener) delegate);
    }

    /** Each message payload is shown to the handler before it is taken. */
    default void setPreActionHandler(RelationService.FileActionHandler handler) {
        // With a null handler the observer is cleared by passing null. Otherwise the filter hands
        // each payload to onFileAction with null as its second argument and returns true whatever
        // the handler did.
        setObserver(handler == null ? null : payload -> {
            handler.onFileAction(payload, null);
            return true;
        });
    }

    default void copyTo(UserBinder target, ResultCallback<Task> callback) {
        // Alias for the UserBinder overload of inviteMember, whose own comment states what it
        // copies.
        inviteMember(target, callback);
    }

    default void setReminder(long reminderTime, boolean offline, ResultCallback<Void> callback) {
        // Forwards its arguments by position to setArchived, so reminderTime arrives as groupId
        // and offline as isMuted; the effect is whatever that implementation does with them.
        setArchived(reminderTime, offline, callback);
    }

    default void updateComment(Comment comment, String text, String html, List<String> mentions, AccessLevel level,
                               TextMessagePayload payload, ResultCallback<Void> callback) {
        // Only text is always sent. For example, html that is null or "" adds no original_text,
        // and a null or empty mentions list adds no mentioned_user_ids.
        ApiRequest req = new ApiRequest("UPDATE_COMMENT");
        // Both the board id and the item id come from the Comment, so comment must not be null.
        req.setBinderId(comment.getBoardId());
        req.setItemId(comment.getId());
        req.addParam("text", text);
        if (html != null && !html.isEmpty()) req.addParam("original_text", html);
        // The mentions go into a new ArrayList, so later changes to the caller's list do not alter
        // this parameter.
        if (mentions != null && !mentions.isEmpty()) req.addParam("mentioned_user_ids", new ArrayList<>(mentions));
        sendCommentRequest(req, callback);
    }

    default void deleteComment(Comment comment, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_COMMENT");
        req.setBinderId(comment.getBoardId());
        req.setItemId(comment.getId());
        // Same ids as an update but no parameters; the shared helper below handles the response.
        sendCommentRequest(req, callback);
    }

    private void sendCommentRequest(ApiRequest req, ResultCallback<Void> callback) {
        // The request is sent even when callback is null, and the response is then ignored. On
        // success the callback gets onSuccess(null); otherwise it gets onError3 with the
        // response's error code and message.
        ClientFactory.getApiClient().sendRequest(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    // Account setting
    void updateProfile(String firstName, String lastName, String company, ResultCallback<UserBinder> callback);

    // User
    void getUser(String userId, ResultCallback<UserBinder> callback);

    // Listener
    interface Listener {

    }

    /**
     * A listener that overrides a middle form cuts the chain there unless it calls
     * ListListener.super. For example, overriding onItemsAdded means a call to onBindersAdded
     * stops there and never reaches onChatsAdded or onAdded.
     */
    interface ListListener {
        // Listeners implement one of the forms; each form leads to the next, so a call of any
        // form reaches the one implemented.
        default void onBindersAdded(List<UserBinder> binderList) {
            onItemsAdded(binderList);
        }

        default void onItemsAdded(List<UserBinder> binderList) {
            onChatsAdded(binderList);
        }

        default void onChatsAdded(List<UserBinder> binderList) {
            onAdded(binderList);
        }

        /**
         * Last link of the add chain, which runs from onBindersAdded through onItemsAdded and
         * onChatsAdded. With nothing overridden, the list is dropped here.
         */
        default void onAdded(List<UserBinder> binderList) {
        }

        default void onBindersUpdated(List<UserBinder> binderList) {
            onItemsChanged(binderList);
        }

        default void onItemsChanged(List<UserBinder> binderList) {
            onChatsUpdated(binderList);
        }

        default void onChatsUpdated(List<UserBinder> binderList) {
            onChanged(binderList);
        }

        /**
         * End of the update chain that starts at onBindersUpdated and passes through
         * onItemsChanged and onChatsUpdated; it is empty by default.
         */
        default void onChanged(List<UserBinder> binderList) {
        }

        default void onBindersDeleted(List<UserBinder> binderList) {
            onItemsRemoved(binderList);
        }

        default void onItemsRemoved(List<UserBinder> binderList) {
            onChatsRemoved(binderList);
        }

        default void onChatsRemoved(List<UserBinder> binderList) {
            onRemoved(binderList);
        }

        /**
         * End of the removal chain from onBindersDeleted through onItemsRemoved and
         * onChatsRemoved; a listener that overrides nothing ignores removals.
         */
        default void onRemoved(List<UserBinder> binderList) {
        }
    }

    // Binder operations
    void setBinderListener(ListListener listener);

    void listBinders(ResultCallback<UserBinder> callback);

    void getBinderByName(String binderName, ResultCallback<UserBinder> callback);

    // Binder create / edit / delete / info ops
    void createBinder2(String binderTemplateName, String binderName, String binderStep,
                      String binderDueDate, boolean hasAdHocPage, ResultCallback<UserBinder> callback);

    void updateBinder(UserBinder binder, ResultCallback<Void> callback);

    void getBinderInfo(String binderId, ResultCallback<UserBinder> callback);

    void findBinder(String searchKey, String searchValue, ResultCallback<UserBinder> callback);

    void listBinderItems(ChatSearchRequest searchRequest, ResultCallback<List<UserBinder>> callback);

    // Member ops
    void addMembers(List<String> emails, boolean notify, ResultCallback<List<String>> callback);

    void removeMember(String email, ResultCallback<Void> callback);

    void leaveBinder(UserBinder binder, ResultCallback<Void> callback);

    void listActiveBinders(boolean includeArchived, ResultCallback<Collection<UserBinder>> callback);

    void listContacts(boolean includeMe, ResultCallback<Collection<UserBinder>> callback);

    void inviteUser(String email, String firstName, String lastName, ResultCallback<UserBinder> callback);

    void listItems(String binderName, String ownerId, boolean includeMembers, boolean includeGroups, boolean isAllTimezone, ResultCallback<List<Room>> callback);

    void setBinderPermission(UserBinder binder, int permissionFlags, ResultCallback<Void> callback);

    void getCurrentBinder(ResultCallback<UserBinder> callback);

    void joinBinder(ChatSearchRequest joinRequest, boolean status, ResultCallback<UserBinder> callback);

    void setBinderPublic(UserBinder binder, boolean isActive, ResultCallback<Void> callback);

    void deleteBinder2(UserBinder binder, ResultCallback<Void> callback);

    void listPendingItems(ResultCallback<Void> callback);

    void uploadPage(UserBinder binder, ChatSearchRequest searchRequest, int pageIndex, String pageName, boolean allPages, boolean hasMore, ResultCallback<Void> callback);

    void scheduleMeeting(String meetingTitle, String meetingContent, long scheduleTime, boolean endAfterTime, boolean suppressNotification, String binderId, String attendees, Map<String, String> customFieldMap, ResultCallback<UserBinder> callback);

    void archiveBinder(UserBinder binder, ResultCallback<Void> callback);

    void renameBinder(UserBinder binder, String newBinderName, ResultCallback<UserBinder> callback);

    void setBinderExpiry(UserBinder binder, long endTime, ResultCallback<Void> callback);
}
