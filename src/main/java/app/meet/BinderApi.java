package app.meet;

import java.util.Collection;
import java.util.List;

import app.flow2.ChatSearchRequest;
import app.model.Room;
import app.model.UserBinder;

/**
 * The signed-in user's conversations ("binders"): find one by board id or meeting, create, rename,
 * invite, leave, delete, archive, and hear of changes to the list.
 */
public interface BinderApi {

    /** Told of changes to the user's list of conversations; implement the forms you use. */
    interface ListListener extends BoardService.ListListener {
        default void onBindersRemoved(List<UserBinder> binders) {
        }

        @Override
        default void onBindersDeleted(List<UserBinder> binders) {
            onBindersRemoved(binders);
            onUserBindersDeleted(binders);
            onBinderListRemoved(binders);
        }

        default void onBinderListRemoved(List<UserBinder> binders) {
        }

        default void onUserBindersDeleted(List<UserBinder> binders) {
        }

        default void onBindersCreated(List<UserBinder> binders) {
        }

        @Override
        default void onBindersAdded(List<UserBinder> binders) {
            onBindersCreated(binders);
        }

        default void onUserBindersUpdated(List<UserBinder> binders) {
        }

        default void onBindersChanged(List<UserBinder> binders) {
        }

        @Override
        default void onBindersUpdated(List<UserBinder> binders) {
            onUserBindersUpdated(binders);
            onBindersChanged(binders);
        }
    }

    void setListener(ListListener listener);

    /** The user's entry of the board with that id. */
    void queryBinder(String boardId, ResultCallback<UserBinder> callback);

    void fetchBinder(String boardId, ResultCallback<UserBinder> callback);

    /** The user's entry of the meeting with that session key (or board id). */
    void queryMeet(String sessionKey, String boardId, String password, ResultCallback<UserBinder> callback);

    /** A new temporary conversation for the user. */
    void fetchCurrentBinder(ResultCallback<UserBinder> callback);

    void deleteBinder(String boardId, ResultCallback<Void> callback);

    void updateNotificationLevel(UserBinder binder, int level, ResultCallback<Void> callback);

    void updateBinder(UserBinder binder, ResultCallback<Void> callback);

    void renameBinder(UserBinder binder, String newName, ResultCallback<UserBinder> callback);

    void deleteBinder2(UserBinder binder, ResultCallback<Void> callback);

    void addMembers(List<String> binderIds, boolean readyToArchive, ResultCallback<List<String>> callback);

    void joinBinder(ChatSearchRequest invitees, boolean sendInvitationEmail, ResultCallback<UserBinder> callback);

    void setBinderPublic(UserBinder binder, boolean activate, ResultCallback<Void> callback);

    void listBinderItems(ChatSearchRequest invitees, ResultCallback<List<UserBinder>> callback);

    void leaveBinder(UserBinder binder, ResultCallback<Void> callback);

    void uploadPage(UserBinder binder, ChatSearchRequest invitees, int accessType, String emailType, boolean fromAddOn, boolean inviteDirectly, ResultCallback<Void> callback);

    void getBinderByName(String boardId, ResultCallback<UserBinder> callback);

    void listActiveBinders(boolean activeBindersOnly, ResultCallback<Collection<UserBinder>> callback);

    void disconnect();

    /** The boards of the org's content library (of one folder board when parentBoardId is set). */
    void listItems(String orgId, String parentBoardId, boolean withFiles, boolean withActions, boolean isMobile,
                   ResultCallback<List<Room>> callback);
}
