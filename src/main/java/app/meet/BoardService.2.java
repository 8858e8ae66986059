package app.meet;

import app.flow2.ChatSearchRequest;
import app.model.Room;
import app.model.UserBinder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * All methods return void and report results only through ResultCallback, so callers must not
 * expect a value or an error from the call itself.
 */
public interface BoardService {
    // Disconnect
    void disconnect();

    // Account setting
    void updateProfile(String firstName, String lastName, String company, ResultCallback<UserBinder> callback);

    // User
    void getUser(String userId, ResultCallback<UserBinder> callback);

    // Listener
    interface Listener {

    }

    /**
     * Changes arrive in batches, each call carrying a list of binders rather than one binder per
     * event.
     */
    interface ListListener {
        void onAdded(List<UserBinder> binderList);
        void onChanged(List<UserBinder> binderList);
        void onRemoved(List<UserBinder> binderList);
    }

    // Binder operations
    void setBinderListener(ListListener listener);

    /**
     * The callback is typed to a single UserBinder; listActiveBinders and listContacts deliver a
     * Collection instead.
     */
    void listBinders(ResultCallback<UserBinder> callback);

    void getBinderByName(String binderName, ResultCallback<UserBinder> callback);

    // Binder create / edit / delete / info ops
    void createBinder2(String binderTemplateName, String binderName, String binderStep,
                      String binderDueDate, boolean hasAdHocPage, ResultCallback<UserBinder> callback);

    void updateBinder(UserBinder binder, ResultCallback<Void> callback);

    void getBinderInfo(String binderId, ResultCallback<UserBinder> callback);

    void findBinder(String searchKey, String searchValue, ResultCallback<UserBinder> callback);

    /**
     * Takes a ChatSearchRequest, the same request type joinBinder and uploadPage accept.
     */
    void listBinderItems(ChatSearchRequest searchRequest, ResultCallback<List<UserBinder>> callback);

    // Member ops
    void addMembers(List<String> emails, boolean notify, ResultCallback<List<String>> callback);

    void removeMember(String email, ResultCallback<Void> callback);

    void leaveBinder(UserBinder binder, ResultCallback<Void> callback);

    void listActiveBinders(boolean includeArchived, ResultCallback<Collection<UserBinder>> callback);

    void listContacts(boolean includeMe, ResultCallback<Collection<UserBinder>> callback);

    void inviteUser(String email, String firstName, String lastName, ResultCallback<UserBinder> callback);

    /**
     * Returns Room objects, unlike the other listing calls, which return UserBinder.
     */
    void listItems(String binderName, String ownerId, boolean includeMembers, boolean includeGroups, boolean isAllTimezone, ResultCallback<List<Room>> callback);

    void setBinderPermission(UserBinder binder, int permissionFlags, ResultCallback<Void> callback);

    void getCurrentBinder(ResultCallback<UserBinder> callback);

    /**
     * The request goes in as a ChatSearchRequest, not as a binder id.
     */
    void joinBinder(ChatSearchRequest joinRequest, boolean status, ResultCallback<UserBinder> callback);

    void setBinderPublic(UserBinder binder, boolean isActive, ResultCallback<Void> callback);

    void deleteBinder2(UserBinder binder, ResultCallback<Void> callback);

    void listPendingItems(ResultCallback<Void> callback);

    void uploadPage(UserBinder binder, ChatSearchRequest searchRequest, int pageIndex, String pageName, boolean allPages, boolean hasMore, ResultCallback<Void> callback);

    /**
     * The scheduled time is a long, and attendees is a single String rather than a list.
     */
    void scheduleMeeting(String meetingTitle, String meetingContent, long scheduleTime, boolean endAfterTime, boolean suppressNotification, String binderId, String attendees, Map<String, String> customFieldMap, ResultCallback<UserBinder> callback);

    void archiveBinder(UserBinder binder, ResultCallback<Void> callback);

    void renameBinder(UserBinder binder, String newBinderName, ResultCallback<UserBinder> callback);

    void setBinderExpiry(UserBinder binder, long endTime, ResultCallback<Void> callback);
}
