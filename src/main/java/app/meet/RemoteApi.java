/*
 * Declares the client-side API for a binder and its session: remote calls that answer through a
 * ResultCallback, listener types for sync, member, team, group and page changes, and many default
 * methods. Most defaults are other names for an abstract method and forward their arguments
 * unchanged, some rewrapping the callback to reshape the result. A few build a request themselves
 * with the API client from the factory. Those take the binder from getAccount, so they act on
 * whatever binder load has bound.
 */
package app.meet;

import app.flow2.ChatSearchRequest;
import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Document2;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.KeyValue;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.core.BinderCollectionListener;
import app.core.BoardState;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.util.BinderUtil;
import status.WaitingStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 调用远程接口
 */
public interface RemoteApi {
    void refreshSession(ResultCallback<Void> callback);

    void addBotToACD(ResultCallback<Void> callback);

    /** The binder's transactions as they come and go; it also hears how the binder loads. */
    interface ItemsListener extends SyncListener {
        /**
         * All three transaction callbacks have empty defaults, so an implementer overrides only
         * the ones it needs.
         */
        default void onItemsAdded(List<Transaction> items) {
        }

        default void onItemsRemoved(List<Transaction> items) {
        }

        default void onItemsChanged(List<Transaction> items) {
        }
    }

    /** The state of a binder's live connection (a live chat's status code) and whether it failed. */
    class StatusInfo {
        private final int status;
        private final UserBinder binder;
        private final boolean error;

        public StatusInfo(int status, UserBinder binder, boolean error) {
            this.status = status;
            this.binder = binder;
            this.error = error;
        }

        public int getStatus() {
            return status;
        }

        public UserBinder getBinder() {
            return binder;
        }
    }

    void fetchContacts(ResultCallback<List<BinderMember>> callback);

    void clearSession();

    void updateProfile(String firstName, String lastName, String email,
                       ResultCallback<Void> callback);

    void removeDevice(String id, ResultCallback<Void> callback);

    void changePassword(String oldPwd, String newPwd, String cfmPwd,
                        ResultCallback<Void> callback);

    void setItemsListener(ItemsListener listener);

    void updateMembers(List<String> adds, List<String> removes, ResultCallback<Void> callback);

    void fetchMembers(ResultCallback<List<BinderMember>> callback);

    void sendInvitation(BinderFile board, String email, ResultCallback<Void> callback);

    void uploadPages(List<SessionParticipant> pages, WaitingStatus status,
                     ResultCallback<Void> callback);

    Attachment2 findEvent(long annotationId);

    List<BinderMember> getCachedUsers();

    public static interface SessionListener {
        void onStart();

        void onClose();

        void onWarning();
    }

    void setSessionListener(PageListener listener);

    /**
     * The UserBinder overload below builds its Item from the meet's object and item ids and calls
     * this method.
     */
    void loadPageAt(Item page, final int numOfAnno, final ResultCallback<Flow> callback);

    /** The flow of a meet; the flow answered carries the meet as its item. */
    default void loadPageAt(UserBinder meet, int numOfAnno, ResultCallback<Flow> callback) {
        // A null meet is passed on as a null item. Example: a meet with object id o and item id i
        // is loaded as new Item(o, i). The flow that comes back has its item set to the meet
        // before the caller's onSuccess, and a null flow passes through unchanged.
        loadPageAt(meet == null ? null : new Item(meet.getObjectId(), meet.getItemId()), numOfAnno, new ResultCallback<Flow>() {
            @Override
            public void onSuccess(Flow flow) {
                if (flow != null) flow.setItem(meet);
                callback.onSuccess(flow);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    void loadBoard(Item page, ResultCallback<Flow> callback);

    default void loadPage(Item page, ResultCallback<Flow> callback) {
        // Another name for loadBoard.
        loadBoard(page, callback);
    }

    List<Attachment2> getEvents();

    String getLanguage();

    void fetchFilteredUsers(final boolean excludeMe, ResultCallback<List<BinderMember>> callback);

    void fetchOwnerCap(ResultCallback<Map<String, Object>> callback);

    default void fetchSettings(ResultCallback<Map<String, Object>> callback) {
        // Same call as fetchOptions: both go to fetchOwnerCap.
        fetchOwnerCap(callback);
    }

    void saveSettings(Map<String, String> settings, ResultCallback<Void> callback);

    void pushSettings(Map<String, String> properties, ResultCallback<Void> callback);

    default void updateProperties(Map<String, String> properties, ResultCallback<Void> callback) {
        // Another name for pushSettings.
        pushSettings(properties, callback);
    }

    void queryStatistics(UserBinder binder,
                         List<String> periods,
                         boolean removeDeviated,
                         ResultCallback<Map<String, Integer>> callback);

    void fetchVersion(ResultCallback<Void> callback);

    void shareEvent(Attachment2 event,
                    UserBinder source,
                    Attachment target,
                    String comment,
                    ResultCallback<Void> callback);

    void sendInvite(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds,
                    List<Map<String, Object>> crossOrgUniqueIds, int accessType, String message, boolean emailOff,
                    boolean inviteDirectly, boolean isMeet, ResultCallback<Void> callback);

    default void syncItems(List<String> deleteIds,
                   List<String> updateIds,
                   List<String> recentIds,
                   List<String> favIds,
                   List<Map<String, Object>> states,
                   int wsType,
                   String wsId,
                   boolean parentPublic,
                   boolean readAll,
                   boolean writeAll,
                   ResultCallback<Void> callback) {
        // Forwards all eleven arguments, in order, to sendInvite.
        sendInvite(deleteIds, updateIds, recentIds, favIds, states, wsType, wsId, parentPublic, readAll, writeAll, callback);
    }

    void subscribeUsers(BinderCollectionListener<BinderMember> listener);


    void uploadFile(ChatSearchRequest request,
                    int wsType, String localPath,
                    boolean syncMeeting,
                    boolean override,
                    ResultCallback<Void> callback);

    void deleteTodo(Flow report, ResultCallback<Void> callback);

    default void submitReport(Flow report, ResultCallback<Void> callback) {
        // Calls deleteTodo with the same flow and callback.
        deleteTodo(report, callback);
    }

    void setFeedUnread(Feed feed, ResultCallback<Void> callback);

    void deleteFeed(Feed feed, ResultCallback<Void> callback);

    void submitReport(int id, String command, String message, ResultCallback<Void> callback);

    default void reportError(int id, String command, String message,
                     ResultCallback<Void> callback) {
        // Forwards to submitReport(int, String, String, callback).
        submitReport(id, command, message, callback);
    }

    void uploadAttachment(ChatSearchRequest request, int type, String path, boolean flag,
                          boolean createThumbnail, boolean renameValue,
                          ResultCallback<Void> callback);

    void fetchGroups(ResultCallback<List<BinderUser>> callback);

    void blockUser(BinderMember item, ResultCallback<Void> callback);

    void removeUser(BinderMember document2,
                    ResultCallback<Void> callback);

    void setNotifications(boolean enabled);

    void deleteBoard(String id, ResultCallback<Void> callback);

    void fetchItemDetails(UserBinder binder, ResultCallback<BoardState> callback);

    void fetchActiveUsers(boolean changeStatus, ResultCallback<List<BinderMember>> callback);

    void fetchOnlineUsers(ResultCallback<List<BinderMember>> callback);

    boolean isOnline();

    void registerListeners(SyncListener syncListener, TeamListener teamListener);

    void fetchToken(String type, ResultCallback<String> callback);

    void fetchDetails(String id, ResultCallback<BoardState> callback);

    void fetchPages(String workspaceId, ResultCallback<List<SessionParticipant>> callback);

    void fetchAllPages(ResultCallback<List<SessionParticipant>> callback);

    void fetchServerTime(ResultCallback<String> callback);

    void fetchPage(String documentation, long pageId, ResultCallback<Item> callback);

    void startMeeting(BinderFile item,
                      boolean callRecord,
                      String binderTitle,
                      ResultCallback<Document2> callback);

    void fetchTeams(ResultCallback<List<KeyValue>> callback);

    void fetchProfile(ResultCallback<Void> callback);

    UserBinder getCurrentUser();

    void fetchSubscription(String id, String type, ResultCallback<Workflow> callback);

    void bindEvent(Attachment2 item, Reporter reporter);

    void downloadFile(ChatSearchRequest request,
                      int wsType,
                      String localPath,
                      boolean syncMeeting,
                      ResultCallback<Void> callback);

    void linkAccount(String type, String token,
                     ResultCallback<Void> callback);

    void login(String username, String password, ResultCallback<Void> callback);

    void updatePermissions(List<String> members,
                           boolean canRead,
                           boolean canWrite,
                           boolean canShare,
                           ResultCallback<Void> callback);

    void updateEvent(Attachment2 item, List<String> tags, String comment,
                     ResultCallback<Void> callback);

    void removeListener(UserListener listener);

    void fetchRecentItems(ResultCallback<List<Transaction>> callback);

    void renameItem(String id, String rename, ResultCallback<Void> callback);

    default void renameItem(User user, String type, ResultCallback<Void> callback) {
        // Passes the user's id, or null for a null user, as the id.
        renameItem(user == null ? null : user.getUserId(), type, callback);
    }

    Room getAccount();

    // ---- the chat screen's names for the binder's calls ----
    default void setListeners(SyncListener syncListener, TeamListener teamListener) {
        registerListeners(syncListener, teamListener);
    }

    default void loadBinder(UserBinder binder, String accessToken) {
        // The binder must not be null, since its id is read before load.
        load(binder.getBinderId(), accessToken);
    }

    default void loadBinderById(String binderId, String accessToken) {
        // Forwards straight to load.
        load(binderId, accessToken);
    }

    default Room getBinder() {
        // Another name for getAccount.
        return getAccount();
    }

    default String getTitle() {
        // BinderUtil derives the title from the current account.
        return BinderUtil.getChannelTitle(getAccount());
    }

    default void refresh(ResultCallback<Void> callback) {
        // refresh and syncBinder both go to refreshSession.
        refreshSession(callback);
    }

    default void syncBinder(ResultCallback<Void> callback) {
        refreshSession(callback);
    }

    default void fetchMembers(boolean excludeMe, ResultCallback<List<BinderMember>> callback) {
        // Another name for fetchFilteredUsers.
        fetchFilteredUsers(excludeMe, callback);
    }

    default void fetchAllMembers(ResultCallback<List<BinderMember>> callback) {
        // Calls the one-argument fetchMembers.
        fetchMembers(callback);
    }

    /** The members invited who have not joined yet. */
    default void fetchInvitedMembers(ResultCallback<List<BinderMember>> callback) {
        // Keeps, in order, the members whose isInvited is true. A null list gives an empty list,
        // and errors pass through unchanged. Example: [a invited, b joined] yields [a].
        fetchMembers(new ResultCallback<List<BinderMember>>() {
            @Override
            public void onSuccess(List<BinderMember> members) {
                List<BinderMember> invited = new ArrayList<>();
                if (members != null) for (BinderMember m : members) if (m.isInvited()) invited.add(m);
                callback.onSuccess(invited);
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    default void fetchOptions(ResultCallback<Map<String, Object>> callback) {
        // Same target as fetchSettings.
        fetchOwnerCap(callback);
    }

    default void deletePureTodo(Flow flow, ResultCallback<Void> callback) {
        // Another name for deleteTodo.
        deleteTodo(flow, callback);
    }

    default void reportStatus(int status, String name, String description, ResultCallback<Void> callback) {
        // Another name for submitReport(int, String, String, callback).
        submitReport(status, name, description, callback);
    }

    default void updateSettings(Map<String, String> settings, ResultCallback<Void> callback) {
        // Another name for saveSettings.
        saveSettings(settings, callback);
    }

    default void emailPublicViewUrl(Attachment2 resource, List<String> emails, String message, ResultCallback<Void> callback) {
        // The emails travel as updateEvent's tags argument, and the message as its comment.
        updateEvent(resource, emails, message, callback);
    }

    /** The resource's public addresses, reported as onUrlsReady(view, picture, download). */
    default void fetchPublicViewUrl(Attachment2 resource, Reporter reporter) {
        // reportEvent receives the file, public and view urls, and they are handed to onUrlsReady
        // in reversed order. Changing either interface means keeping this mapping. Errors go to
        // onFailed with the same number and text.
        bindEvent(resource, new Reporter() {
            @Override
            public void reportError(int number, String errorStr) {
                reporter.onFailed(number, errorStr);
            }

            @Override
            public void reportEvent(String fileUrl, String publicUrl, String viewUrl) {
                reporter.onUrlsReady(viewUrl, publicUrl, fileUrl);
            }
        });
    }

    /** The binder's feed (token "feed") posted at that time, or null. */
    default void findItem(String token, Long time, ResultCallback<Item> callback) {
        // With no account the callback gets null at once, and nothing is sent.
        Room room = getAccount();
        if (room == null) { callback.onSuccess(null); return; }
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(room.getBinderId());
        req.addParam("property", "feeds");
        // No callback is given, so the response that send returns is read directly on the calling
        // thread.
        ApiResponse resp = ClientFactory.getApiClient().send(req, null);
        if (resp != null && resp.isSuccess() && resp.getData() != null && resp.getData().getList("feeds") != null) {
            for (ResponseData d : resp.getData().getList("feeds")) {
                Feed feed = Feed.create(d.getString("id"), room.getBinderId());
                // The == unboxes time to a long. The first feed whose creation time equals it
                // wins. A null time matches nothing, so the callback then gets null.
                if (time != null && feed.getCreatedTime() == time) {
                    callback.onSuccess(feed);
                    return;
                }
            }
        }
        // Reached when no feed matched or the reply failed. On every path the callback gets
        // exactly one onSuccess and never onError3.
        callback.onSuccess(null);
    }

    /** The resource of the binder's feed with that sequence, or null. */
    default Attachment2 getAttachment(long feedSequence) {
        // Reads the reply from send directly, with no callback. It returns null for no account, no
        // reply, a failed reply or a reply without data. Otherwise it wraps the returned id in a
        // Feed of the bound binder and returns that feed's resource.
        Room room = getAccount();
        if (room == null) return null;
        ApiRequest req = new ApiRequest("QUERY_OBJECT_BY_SEQUENCE");
        req.setBinderId(room.getBinderId());
        req.addParam("type", "feed");
        req.addParam("sequence", feedSequence);
        ApiResponse resp = ClientFactory.getApiClient().send(req, null);
        if (resp == null || !resp.isSuccess() || resp.getData() == null) return null;
        return Feed.create(resp.getData().getString("id"), room.getBinderId()).getResource();
    }

    default void deleteSignatureFile(Document2 file, ResultCallback<Void> callback) {
        // The request is for the file's board, with the file's id as signature_id.
        ApiRequest req = new ApiRequest("DELETE_BOARD_SIGNATURE");
        req.setBinderId(file.getBoardId());
        req.addParam("signature_id", file.getId());
        // Success reports null, and failure reports the reply's error code and message. A null
        // callback makes the reply ignored.
        ClientFactory.getApiClient().sendRequest(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    /** The binder's folders. */
    default void fetchAttachments(ResultCallback<List<Attachment>> callback) {
        // A new BinderFileManager for each call, bound to the current account. cleanup runs on
        // both the success and the error path before the caller hears back, so the manager is
        // released however the fetch ends.
        ChatService files = new BinderFileManager();
        files.init(getAccount(), null, null);
        files.fetchChildren(null, new ResultCallback<List<Attachment>>() {
            @Override
            public void onSuccess(List<Attachment> folders) {
                files.cleanup();
                callback.onSuccess(folders);
            }

            @Override
            public void onError3(int errorCode, String message) {
                files.cleanup();
                callback.onError3(errorCode, message);
            }
        });
    }

    /** The binder's tags carry its account capabilities (key, value). */
    default void fetchAccountCaps(ResultCallback<List<KeyValue>> callback) {
        // Forwards to fetchTeams.
        fetchTeams(callback);
    }

    /** All members of the binder. */
    default void fetchAllPages(boolean includeLeft, ResultCallback<List<BinderMember>> callback) {
        fetchMembers(callback);
    }

    /** Asks the service for a new invite code of the binder (fetchServerTime). */
    default void requestInviteCode(ResultCallback<String> callback) {
        fetchServerTime(callback);
    }

    /** Asks the service for the binder's workspace id, for the url when one is given (fetchToken). */
    default void requestWorkspaceId(String url, ResultCallback<String> callback) {
        fetchToken(url, callback);
    }

    /** The signed-in user leaves the binder. */
    default void leaveBinder(ResultCallback<Void> callback) {
        // Sends BOARD_LEAVE for the bound binder with a fresh request id. getAccount must return a
        // room here, since its binder id is read directly.
        ApiRequest req = new ApiRequest("BOARD_LEAVE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(getAccount().getBinderId());
        // Reports like deleteSignatureFile: null on success, otherwise the reply's error code and
        // message; a null callback ignores the reply.
        ClientFactory.getApiClient().send(req, (resp, tid) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onSuccess(null);
            else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    void deleteFile(String id, ResultCallback<Void> callback);

    void disconnect();

    void cancelInvitation(BinderFile item, ResultCallback<Void> callback);

    void acceptInvitation(BinderFile item, String message, ResultCallback<Void> callback);

    void fetchFriends(ResultCallback<List<BinderMember>> callback);

    void searchUsers(Feed keyword, ResultCallback<List<Member>> list);

    void setBoardListener(SessionListener listener);

    /** Listens to the session's rosters (the waiting room's users) being added, changed, removed. */
    default void setBoardListener(PageListener listener) {
        // Resolves to the abstract setSessionListener(PageListener). The SessionListener overloads
        // go the other way: setSessionListener(SessionListener) calls the abstract
        // setBoardListener(SessionListener). The argument's type picks the path.
        setSessionListener(listener);
    }

    List<BinderMember> getPendingUsers();

    /** A SyncListener to extend, overriding only the callbacks needed. */
    class BinderListenerAdapter implements SyncListener {
    }

    /**
     * Every callback has an empty default or forwards to another, so an implementation overrides
     * only what it needs. Failures funnel into onLoadError. onBinderLoadFailed and
     * onFeedsLoadFailed call it directly. onSyncFailure reaches it through onSyncError. onError2
     * forwards to onError instead.
     */
    public static interface SyncListener {
        /** Feeds were posted, changed or removed in the loaded binder. */
        default void onBinderFeedsCreated(List<Feed> feeds) {
        }

        default void onBinderFeedsUpdated(List<Feed> feeds) {
        }

        default void onBinderFeedsDeleted(List<Feed> feeds) {
        }

        /** More feeds came at once than a window holds: the list is to be reloaded. */
        default void onBinderTooManyFeeds() {
        }

        /** The binder is loaded; upToDate tells whether its feeds are all there. */
        default void onBinderLoadSuccess(boolean upToDate) {
        }

        default void onBinderLoadFailed(int code, String message) {
            // Overriding onLoadError alone catches this failure, along with feed load and sync
            // errors.
            onLoadError(code, message);
        }

        default void onFeedsLoadFailed(int code, String message) {
            onLoadError(code, message);
        }

        /**
         * StatusInfo carries the status code, the binder and the error flag together.
         */
        default void onItemsChanged(StatusInfo info) {
        }

        default void onStatus(int code, String lastError) {
        }

        default void onSyncStarted() {
        }

        default void onSyncCompleted(boolean success) {
        }

        default void onSyncFailed() {
        }

        default void onTeamsCreated(List<BinderMember> teams) {
        }

        default void onTeamsUpdated(List<BinderMember> teams) {
        }

        default void onTeamsDeleted(List<BinderMember> teams) {
        }

        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onStateChanged(boolean connected) {
        }

        default void onMemberJoined(BinderMember member, long lastSeen) {
        }

        /** The first sync after binding is done. */
        default void onCompleted() {
        }

        default void onSync() {
        }

        default void onHeartbeat() {
        }

        default void onMembersLoaded(List<BinderMember> members) {
        }

        default void onMembersAdded2(List<BinderMember> members) {
        }

        default void onMembersRemoved2(List<BinderMember> members) {
        }

        default void onPause() {
        }

        default void onCount(int count) {
        }

        default void onResume() {
        }

        default void onMemberUpdated(Member member) {
        }

        default void onWarningCode(int warningCode, String reason) {
        }

        default void onReset() {
        }

        default void onBinderUpdated() {
        }

        default void onError2(int error, String message) {
            // Listeners that override only onError still hear errors reported through onError2.
            onError(error, message);
        }

        /** The older name of onError2. */
        default void onError(int error, String message) {
        }

        default void onSyncError(int status, String error) {
            // Sync errors are routed to the same handler as load failures.
            onLoadError(status, error);
        }

        /** The binder could not be loaded. */
        default void onLoadError(int code, String message) {
        }

        /** The binder could not be synced at all; by default told as a sync error. */
        default void onSyncFailure(int status, String error) {
            onSyncError(status, error);
        }

        default void onBinderMembersAdded(List<BinderMember> members) {
        }

        default void onBinderMembersRemoved(List<BinderMember> members) {
        }
    }

    /**
     * TeamListener, UserListener and PageListener each declare three abstract callbacks for items
     * added, removed and changed, with no defaults, so an implementer must provide all three.
     */
    public static interface TeamListener {
        void onTeamsAdded(List<KeyValue> teams);

        void onTeamsRemoved(List<KeyValue> teams);

        void onTeamsChanged(List<KeyValue> teams);
    }

    public static interface UserListener {
        void onUsersAdded(List<BinderMember> users);

        void onUsersRemoved(List<BinderMember> users);

        void onUsersChanged(List<BinderMember> users);
    }

    public static interface PageListener {
        void onPagesAdded(List<SessionParticipant> pages);

        void onPagesRemoved(List<SessionParticipant> pages);

        void onPagesChanged(List<SessionParticipant> pages);
    }

    void addListener(SyncListener listener);

    /**
     * Overrides many SyncListener callbacks with empty bodies. Two still forward: onError2 to
     * onError, and onStateChanged to onSyncChanged. It also adds onMembersAdded, onMembersUpdated,
     * onMembersRemoved and onChanged, which are not part of SyncListener.
     */
    static class EmptySyncListener implements SyncListener {
        public void onMembersAdded(List<BinderMember> members) {
        }

        public void onMembersUpdated(List<BinderMember> members) {
        }

        public void onMembersRemoved(List<BinderMember> members) {
        }

        public void onChanged() {
        }

        @Override
        public void onStatus(int code, String message) {
        }

        @Override
        public void onMembersRemoved2(List<BinderMember> members) {

        }

        @Override
        public void onMembersAdded2(List<BinderMember> members) {

        }

        @Override
        public void onSync() {

        }

        @Override
        public void onHeartbeat() {

        }

        @Override
        public void onCount(int count) {

        }

        @Override
        public void onMembersLoaded(List<BinderMember> members) {

        }

        @Override
        public void onReset() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onMemberUpdated(Member member) {

        }

        @Override
        public void onWarningCode(int code, String text) {

        }

        @Override
        public void onError2(int code, String message) {
            // Keeps the SyncListener routing, so a subclass overriding onError still hears these
            // errors.
            onError(code, message);
        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onStateChanged(boolean connected) {
            // A subclass can override onSyncChanged instead of onStateChanged to hear connection
            // changes.
            onSyncChanged(connected);
        }

        /** Any change of the binder's sync state. */
        public void onSyncChanged(boolean syncing) {
        }

        @Override
        public void onMemberJoined(BinderMember member, long lastSeen) {

        }
    }

    /**
     * Unlike EmptySyncListener, its onError2 is empty and does not reach onError, and
     * onStateChanged does nothing. Callbacks it does not override keep SyncListener's defaults, so
     * load and sync failures still reach onLoadError.
     */
    static class NullSyncListener implements SyncListener {
        @Override
        public void onStatus(int code, String message) {
        }

        @Override
        public void onMembersRemoved2(List<BinderMember> members) {

        }

        @Override
        public void onMembersAdded2(List<BinderMember> members) {

        }

        @Override
        public void onSync() {

        }

        @Override
        public void onHeartbeat() {

        }

        @Override
        public void onCount(int count) {

        }

        @Override
        public void onMembersLoaded(List<BinderMember> members) {

        }

        @Override
        public void onReset() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onMemberUpdated(Member member) {

        }

        @Override
        public void onWarningCode(int code, String text) {

        }

        @Override
        public void onError2(int code, String message) {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onStateChanged(boolean connected) {

        }

        @Override
        public void onMemberJoined(BinderMember member, long lastSeen) {

        }
    }

    /**
     * A plain mutable holder. Its fields stay at Java defaults until assigned: active false,
     * joinTime 0, user null.
     */
    public static class Member {
        public boolean active;
        public long joinTime;
        public BinderMember user;
    }

    void setCallback(ResultCallback<Object> callback);

    /** Told when the board's flow is made, changed or deleted. */
    interface WorkflowListener extends BinderInteractor.WorkflowListener {
    }

    /** Told of changes to the teams (user groups) that are members of the board. */
    interface UserGroupListener {
        void onGroupMembersAdded(List<BinderMember> users);

        void onGroupMembersUpdated(List<BinderMember> users);

        void onGroupMembersRemoved(List<BinderMember> users);
    }

    /** Told of the bound board: loaded, changed, and its members added, changed or removed. */
    interface BinderListener {
        void onBinderLoaded(boolean isOnline);

        void onBinderUpdated();

        void onGroupSettingsUpdated();

        void onMembersAdded(List<BinderMember> members);

        void onMembersUpdated(List<BinderMember> members);

        void onMembersRemoved(List<BinderMember> members);
    }

    /** Binds the binder with that id; the callback of setCallback hears the result. */
    void load(String binderId, String accessToken);

    default void cleanup() {
        // Closing the API means disconnecting.
        disconnect();
    }

    /** Listens to the session as a whole (start, close, warnings). */
    default void setSessionListener(SessionListener listener) {
        // Resolves to the abstract setBoardListener(SessionListener), the reverse of the
        // PageListener pair above.
        setBoardListener(listener);
    }
}
