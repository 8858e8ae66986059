package app.meet;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.mepsdk.account.AccountManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.ApiClient;
import app.core.AppContext;
import app.core.ClientFactory;
import app.core.OrgSettings;
import app.model.Account;
import app.model.Account2;
import app.model.BinderEntity;
import app.model.BinderMember;
import app.model.BinderUpdate;
import app.model.ConnectionStatus;
import app.model.Group2;
import app.model.Item;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.model.UserGroup;
import app.model.UserProfile;
import app.model.UserRelation;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.user.UserProvider;
import meet.SessionInteractor;

/**
 * The signed-in user's session: who is signed in (through the core client), the current user and
 * account, the user's tags and stored values, and the listeners told when the session starts and
 * ends.
 */
public final class SessionManager implements SessionController, UserProvider {

    /** The signed-in user's counts as the settings pages show them. */
    public UserInfo getUserInfo() {
        return new UserInfo();
    }

    public static final class UserInfo {
        /** Conversations the user is invited to and has not answered (status 10, invite status 0). */
        public int getPendingCount() {
            int count = 0;
            for (UserBinder binder : AppContext.getInstance().getBinderManager().getBinders()) {
                if (binder.getStatus() == 10 && binder.getInviteStatus() == 0) count++;
            }
            return count;
        }
    }
    private static final SessionManager INSTANCE = new SessionManager();
    private static Context appContext;

    private final List<SessionController.SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<SessionController.TagListener> tagListeners = new CopyOnWriteArrayList<>();
    private UserBinder currentBinder;
    private BinderMember currentUser;
    private String currentUserId;

    private SessionManager() {
        client().addUserStateListener((state, detailCode) -> {
            for (SessionController.SessionListener l : sessionListeners) {
                if (state == ApiClient.UserState.ONLINE) {
                    l.onConnected();
                    if (l instanceof SessionInteractor.SessionListener) {
                        ((SessionInteractor.SessionListener) l).onUserLoadCompleted();
                    }
                } else {
                    l.onDisconnected();
                }
            }
        });
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public static SessionManager get() {
        return INSTANCE;
    }

    public static SessionManager getCurrent() {
        return INSTANCE;
    }

    public static SessionManager instance() {
        return INSTANCE;
    }

    /** Called once by the Application. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    /** Hands the session key to a caller that signs its own requests; fails when signed out. */
    public static void requestAccessToken(ResultCallback<String> callback) {
        String key = INSTANCE.client().getSessionKey();
        if (TextUtils.isEmpty(key)) {
            callback.onError3(401, "not signed in");
        } else {
            callback.onSuccess(key);
        }
    }

    private ApiClient client() {
        return ClientFactory.getApiClient();
    }

    // ---- who is signed in ----

    public boolean isLoggedIn() {
        return client().isConnected();
    }

    public String getUserId() {
        return client().getUserId();
    }

    public String getOrgId() {
        return client().getOrgId();
    }

    public String getSessionToken() {
        return getSessionKey();
    }

    public String getSessionKey() {
        return client().getSessionKey();
    }

    /** The signed-in user's own object, which holds the service-request channels open to the user. */
    public String getAccountId() {
        return getUserId();
    }

    /** The signed-in user's relations (one-to-one contacts). */
    public List<UserRelation> getContacts() {
        List<UserRelation> contacts = new ArrayList<>();
        String me = client().getUserId();
        if (me != null) {
            for (String itemId : client().getStringListProperty(me, "", "relations")) {
                contacts.add(new UserRelation(me, itemId));
            }
        }
        return contacts;
    }

    @Override
    public String getSessionId() {
        return client().getSessionKey();
    }

    /** The object that holds the signed-in user's own data. */
    public String getObjectId() {
        return client().getUserBoardId();
    }

    /** The signed-in user; the same instance while the same user stays signed in. */
    public BinderMember getCurrentUser() {
        String userId = getUserId();
        if (currentUser == null || !TextUtils.equals(currentUserId, userId)) {
            currentUser = new BinderMember(userId, null);
            currentUserId = userId;
        }
        return currentUser;
    }

    public SessionManager getUserSession() {
        return this;
    }

    /** Points a relation's invitation at a new email and/or phone number. */
    /** Gives a client of a relation the email and phone typed in, so an invitation can reach them. */
    public void inviteUser(UserRelation relation, String email, boolean updateEmail,
                           String phoneNumber, boolean updatePhone, ResultCallback<Void> callback) {
        updateRelationContact(relation, email, updateEmail, phoneNumber, updatePhone, callback);
    }

    public void updateRelationContact(UserRelation relation, String email, boolean updateEmail,
                                      String phoneNumber, boolean updatePhone, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_RELATION");
        req.addParam("relation_id", relation.getId());
        if (updateEmail && !TextUtils.isEmpty(email)) req.addParam("email", email);
        if (updatePhone && !TextUtils.isEmpty(phoneNumber)) req.addParam("phone_number", phoneNumber);
        client().sendRequest(req, (resp, reqId) -> answer(resp, callback));
    }

    /** How many of the user's live chats (ACD) wait for an agent: open (10) or waiting (20). */
    public void requestCount(ResultCallback<Integer> callback) {
        int waiting = 0;
        for (UserBinder b : AppContext.getInstance().getBinderManager().getBinders()) {
            if (b.isAcd() && (b.getAcdSrStatus() == 10 || b.getAcdSrStatus() == 20)) waiting++;
        }
        callback.onSuccess(waiting);
    }

    /** The user turned on the developer tools (counts shown to owners ...). */
    public boolean isDeveloperMode() {
        return getCurrentUser().getBoolean("is_developer_mode");
    }

    public BinderMember getMyself() {
        return getCurrentUser();
    }

    @Override
    public String getName() {
        return getCurrentUser().getName();
    }

    public Account2 getCurrentAccount() {
        Account2 account = new Account2(getUserId(), null);
        // the signed-in user's profile: its plan as the service keeps it on the user
        ResponseData profile = new ResponseData();
        profile.put("is_free_account", client().getBooleanProperty(getUserId(), "", "is_free_account"));
        account.setProfile(UserProfile.fromData(profile, false));
        return account;
    }

    public Account2 getAccount() {
        return getCurrentAccount();
    }

    /** The org's members are kept under the org; the user's group is that org. */
    public String getUserGroupId() {
        return getOrgId();
    }

    public String getUserGroupName() {
        return client().getStringProperty(getOrgId(), "", "name");
    }

    public UserBinder getCurrentBinder() {
        return currentBinder;
    }

    /** Forgets the current binder when it is the meet with this key. */
    public void clearBinder(String meetKey) {
        if (currentBinder != null && meetKey != null && meetKey.equals(currentBinder.getMeetSessionKey())) {
            setBinder((UserBinder) null);
        }
    }

    /** The board of the meet with this key, fetched from the service. */
    public void fetchBinder(String meetKey, ResultCallback<Room> callback) {
        ApiResponse response = client().send(new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY").put("meet_key", meetKey));
        if (response == null || !response.isSuccess()) {
            callback.onError3(response == null ? 500 : response.getErrorCode(), response == null ? "no answer" : response.getErrorMessage());
            return;
        }
        callback.onSuccess(new Room(response.getData().getString("board_id")));
    }

    /** The org of the account kept for this portal; an error when no such account is kept. */
    public void fetchGroup(String domain, ResultCallback<UserGroup> callback) {
        Account account = AccountManager.getInstance().getAccount(domain);
        if (account == null || TextUtils.isEmpty(account.getGroupId())) {
            callback.onError(404, "no account kept for " + domain);
            return;
        }
        callback.onSuccess(new UserGroup(client(), account.getGroupId()));
    }

    /** Makes the room's board (as the user's entry of it) the current binder. */
    public void setBinder(Room room) {
        setBinder(room == null ? null : room.getUserBoard());
    }

    public void setBinder(UserBinder binder) {
        currentBinder = binder;
        client().setCurrentBinderId(binder == null ? "" : binder.getBoardId());
    }


    // ---- listeners ----

    public void addSessionListener(SessionController.SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void removeSessionListener(SessionController.SessionListener listener) {
        sessionListeners.remove(listener);
    }

    @Override
    public void removeListener(SessionController.SessionListener listener) {
        sessionListeners.remove(listener);
    }

    @Override
    public void addTagListener(SessionController.TagListener listener) {
        tagListeners.add(listener);
    }

    @Override
    public void removeTagListener(SessionController.TagListener listener) {
        tagListeners.remove(listener);
    }

    // ---- tags: named values kept on the user ----

    /** The user's tag of that name, or null. */
    public StoredValue getTag(String name) {
        String userId = getUserId();
        for (String id : client().getStringListProperty(userId, "", "tags")) {
            if (TextUtils.equals(name, client().getStringProperty(userId, id, "key"))) {
                StoredValue tag = new StoredValue();
                tag.setObjectId(userId);
                tag.setItemId(id);
                return tag;
            }
        }
        return null;
    }

    public StoredValue getStoredValue(String name) {
        return getTag(name);
    }

    @Override
    public List<StoredValue> listTags() {
        List<StoredValue> out = new ArrayList<>();
        String userId = getUserId();
        for (String id : client().getStringListProperty(userId, "", "tags")) {
            StoredValue tag = new StoredValue();
            tag.setObjectId(userId);
            tag.setItemId(id);
            out.add(tag);
        }
        return out;
    }

    /** Creates the tag or, when it exists, changes its value. */
    public void setStoredValue(String name, String value, ResultCallback<Void> callback) {
        StoredValue tag = getTag(name);
        if (tag != null) {
            updateTag(tag, value, callback);
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_USER_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserId());
        req.addParam("key", name);
        req.addParam("value", value);
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                StoredValue created = getTag(name);
                for (SessionController.TagListener l : tagListeners) l.onTagCreated(created);
            }
            answer(resp, callback);
        });
    }

    /** Changes an existing tag's value; nothing for no tag. */
    public void setStoredValue(StoredValue tag, String value) {
        if (tag != null) updateTag(tag, value, null);
    }

    public void updateTag(StoredValue tag, String value, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_USER_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserId());
        req.setItemId(tag.getItemId());
        req.addParam("value", value);
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                for (SessionController.TagListener l : tagListeners) l.onTagUpdated(tag);
            }
            answer(resp, callback);
        });
    }

    /** The level new conversations get: 0 all activity, 10 mentions only, 20 none. */
    public int getNotificationLevel() {
        return SessionManager2.getInstance().getDefaultNotificationLevel();
    }

    public void setNotificationLevel(int level, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserId());
        req.addParam("default_notification_level", level);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    public void updateUserTag(String name, String value, ResultCallback<Void> callback) {
        setStoredValue(name, value, callback);
    }

    // ---- org members ----

    /** The members of the signed-in user's org. */
    public void loadBinders(ResultCallback<List<BinderUpdate>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getOrgId());
        req.addParam("property", "group_users");
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                List<BinderUpdate> out = new ArrayList<>();
                for (ResponseData d : resp.getData().getList("group_users")) {
                    out.add(new BinderUpdate(getOrgId(), d.getString("id")));
                }
                callback.onSuccess(out);
            } else {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /** Fetches the signed-in person's saved signature image to a local file. */
    public void fetchUserSignature(BinderEntity.DownloadCallback callback) {
        fetchUserImage("signature", callback);
    }

    /** Fetches the signed-in person's saved initials image to a local file. */
    public void fetchUserInitials(BinderEntity.DownloadCallback callback) {
        fetchUserImage("initials", callback);
    }

    @Override
    public void downloadFile(Item.DownloadCallback callback) {
        fetchUserSignature(new BinderEntity.DownloadCallback() {
            @Override
            public void onComplete(String id, String path) {
                callback.onSuccess(id, path);
            }

            @Override
            public void onError(String id, int code, String message) {
                callback.onError(id, code, message);
            }
        });
    }

    private void fetchUserImage(String key, BinderEntity.DownloadCallback callback) {
        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(getUserId());
        req.addParam("property", key);
        req.addParam("local_name", key + ".png");
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                callback.onComplete(requestId, resp.getData().getString("path"));
            } else {
                callback.onError(requestId, resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    private static void answer(ApiResponse resp, ResultCallback<Void> callback) {
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    public static SessionController getSessionController() {
        return INSTANCE;
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    private String sessionUserId;
    private long sessionStart;

    /** When this app first saw the signed-in user's session (a new user starts a new one). */
    public synchronized long getTimestamp() {
        String userId = getUserId();
        if (sessionUserId == null || !sessionUserId.equals(userId)) {
            sessionUserId = userId;
            sessionStart = System.currentTimeMillis();
        }
        return sessionStart;
    }

    public BinderMember getUser() {
        return getCurrentUser();
    }

    /** Whether the org hides the timeline's search row. */
    public static boolean isSearchBarHidden() {
        return getInstance().getOrg().isSearchBarHidden();
    }

    /** Whether the user belongs to any team. */
    public static boolean hasTeams() {
        return !getInstance().getCurrentUser().getClientTeams().isEmpty();
    }

    private Group2 org;

    /** The signed-in user's org; the same instance while the org stays the same. */
    public Group2 getOrg() {
        if (org == null || !TextUtils.equals(org.getBinderId(), getOrgId())) {
            org = new Group2(getOrgId());
        }
        return org;
    }

    public Group2 getGroup() {
        return getOrg();
    }

    public Group2 getOrganization() {
        return getOrg();
    }

    public OrgSettings getSettings() {
        return getOrgConfig();
    }

    public OrgSettings getOrgSettings() {
        return getOrgConfig();
    }

    /** Downloads a user's picture and answers its local path. */
    public void fetchAvatarPath(String userId, ResultCallback<String> callback) {
        new User(userId, null).loadPicture(new BinderEntity.DownloadCallback() {
            @Override
            public void onCompleted(String id, String path) {
                callback.onSuccess(path);
            }

            @Override
            public void onFailed(String id, int code, String message) {
                callback.onError3(code, message);
            }
        });
    }

    /** Whether a new empty project opens on the flow welcome page first. */
    public boolean isFlowWelcomeEnabled() {
        return getOrgConfig().isFlowEnabled() && getOrgConfig().isEnabled("flow_welcome_enabled");
    }

    /** Whether meet invitations are answered (RSVP) in the user's org. */
    public boolean isRsvpEnabled() {
        return toJson().optBoolean("rsvp_enabled", false);
    }

    /** Whether image pages may be opened in the user's org. */
    public boolean isImageEnabled() {
        return toJson().optBoolean("image_enabled", true);
    }

    /** The users the signed-in user may not manage (kept on the user by the org admin). */
    public List<String> getRestrictedUserIds() {
        return client().getStringListProperty(getUserId(), "", "restricted_users");
    }

    /** The signed-in user. */
    public BinderMember user() {
        return getCurrentUser();
    }

    /** The session of the signed-in user (this manager). */
    public SessionManager getCurrentSession() {
        return this;
    }

    // ---- SessionController: the session as a whole ----

    private final List<ProfileListener> profileListeners = new CopyOnWriteArrayList<>();
    private final List<Item.DownloadCallback> stateListeners = new CopyOnWriteArrayList<>();
    private boolean enabled = true;

    @Override
    public boolean isLoaded() {
        return isLoggedIn();
    }

    @Override
    public boolean isOpen() {
        return isLoggedIn();
    }

    @Override
    public boolean isConnected() {
        return isLoggedIn();
    }

    @Override
    public boolean isActive() {
        return isLoggedIn() && enabled;
    }

    @Override
    public boolean isReady() {
        return isLoggedIn();
    }

    @Override
    public ConnectionStatus getStatus() {
        return isLoggedIn() ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
    }

    @Override
    public UpgradeState getUpgradeState() {
        return UpgradeState.NONE;
    }

    public SessionInteractor.LoadState getLoadState() {
        return isLoggedIn() ? SessionInteractor.LoadState.LOAD_COMPLETE : SessionInteractor.LoadState.LOADING;
    }

    @Override
    public LoadState getSnapshot() {
        return isLoggedIn() ? LoadState.LOAD_COMPLETE : LoadState.LOADING;
    }

    @Override
    public String getId() {
        return getUserId();
    }

    @Override
    public String getKeyName() {
        // the signed-in user's saved signature image, when its file is at hand
        String path = client().getStringProperty(getUserId(), "", "signature");
        return path != null && new File(path).isFile() ? path : null;
    }

    /** The org of the signed-in user. */
    @Override
    public String getTag() {
        return getOrgId();
    }

    @Override
    public String getServerUrl() {
        return client().getStringProperty(getOrgId(), "", "server_url");
    }

    /** The org's settings, kept as JSON in the org's "settings" property. */
    @Override
    public JSONObject toJson() {
        String raw = client().getStringProperty(getOrgId(), "", "settings");
        try {
            return TextUtils.isEmpty(raw) ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public Account2 getConfig() {
        return getCurrentAccount();
    }

    @Override
    public UserProfile getUserProfile() {
        ResponseData d = new ResponseData();
        for (String key : new String[]{"name", "first_name", "last_name", "email", "title"}) {
            d.put(key, client().getStringProperty(getUserId(), "", key));
        }
        return new UserProfile(d, true);
    }

    @Override
    public int getCount() {
        return client().getStringListProperty(getUserId(), "", "boards").size();
    }

    @Override
    public int getTotalCount() {
        return getCount() + listTags().size();
    }

    @Override
    public void addListener(SessionController.SessionListener listener) {
        sessionListeners.add(listener);
    }

    @Override
    public void addProfileListener(ProfileListener listener) {
        profileListeners.add(listener);
    }

    @Override
    public void removeProfileListener(ProfileListener listener) {
        profileListeners.remove(listener);
    }

    @Override
    public void addStateListener(Item.DownloadCallback cb) {
        stateListeners.add(cb);
    }

    @Override
    public void removeStateListener(Item.DownloadCallback cb) {
        stateListeners.remove(cb);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public StoredValue findTag(String name) {
        return getTag(name);
    }

    @Override
    public void updateTagValue(StoredValue storedValue, String value, ResultCallback<Void> callback) {
        updateTag(storedValue, value, callback);
    }

    @Override
    public void deleteTag(StoredValue tag, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_USER_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserId());
        req.setItemId(tag.getItemId());
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                for (SessionController.TagListener l : tagListeners) l.onTagDeleted(tag);
            }
            answer(resp, callback);
        });
    }

    @Override
    public void syncTags(ResultCallback<Void> callback) {
        retrieve(getUserId(), "tags", callback);
    }

    @Override
    public int syncItems(ResultCallback<Void> callback) {
        retrieve(getUserId(), "boards", callback);
        return getCount();
    }

    @Override
    public void loadSession(ResultCallback<Void> callback) {
        if (isLoggedIn()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(401, "not signed in");
        }
    }

    @Override
    public void fetchSessionId(ResultCallback<String> callback) {
        requestAccessToken(callback);
    }

    @Override
    public void fetchTitles(ResultCallback<String> callback) {
        callback.onSuccess(client().getStringProperty(getUserId(), "", "title"));
    }

    @Override
    public void fetchNames(ResultCallback<String> callback) {
        callback.onSuccess(getName());
    }

    @Override
    public void fetchValue(String name, ResultCallback<String> callback) {
        StoredValue tag = getTag(name);
        if (tag == null) {
            callback.onError3(404, "no value " + name);
        } else {
            callback.onSuccess(tag.getValue());
        }
    }

    @Override
    public void fetchEntity(String key, ResultCallback<Group2> callback) {
        String orgId = TextUtils.isEmpty(key) ? getOrgId() : key;
        callback.onSuccess(new Group2(client(), orgId));
    }

    @Override
    public void fetchEntityName(String key, ResultCallback<String> callback) {
        String orgId = TextUtils.isEmpty(key) ? getOrgId() : key;
        callback.onSuccess(client().getStringProperty(orgId, "", "name"));
    }

    @Override
    public void fetchEntities(ResultCallback<List<BinderUpdate>> callback) {
        loadBinders(callback);
    }

    @Override
    public void fetchItem(String chatId, ResultCallback<Room> callback) {
        String boardId = client().getStringProperty(getUserId(), chatId, "board_id");
        if (TextUtils.isEmpty(boardId)) boardId = chatId;
        callback.onSuccess(new Room(boardId));
    }

    @Override
    public void setItem(Room room) {
        if (room == null) {
            setBinder((UserBinder) null);
        } else {
            UserBinder binder = new UserBinder();
            binder.setIdentifier(getUserId());
            binder.setBoardId(room.getBinderId());
            setBinder(binder);
        }
    }

    /** Updates the profile: display name, first and last names, email, phone and title. */
    @Override
    public void updateEntry(String name, String firstName, String lastName, String email, String phone,
                            String title, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserId());
        req.addParam("name", name);
        req.addParam("first_name", firstName);
        req.addParam("last_name", lastName);
        req.addParam("email", email);
        req.addParam("phone_number", phone);
        req.addParam("title", title);
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                UserProfile profile = getUserProfile();
                for (ProfileListener l : profileListeners) l.onResult(profile);
                for (SessionController.SessionListener l : sessionListeners) l.onUpdate();
            }
            answer(resp, callback);
        });
    }

    /** Sends a message to the org's support (contact us): its status, page, contact and subject. */
    @Override
    public void createEntry(String status, String page, String email, String phone, String token,
                            String subject, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("status", status);
        req.addParam("page", page);
        req.addParam("email", email);
        req.addParam("phone_number", phone);
        req.addParam("token", token);
        req.addParam("subject", subject);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    @Override
    public void setTitle(String title) {
        updateUser("title", title, null);
    }

    @Override
    public void setLimit(int value, ResultCallback<Void> callback) {
        updateUser("limit", value, callback);
    }

    public int getLimit() {
        return (int) client().getLongProperty(getUserId(), "", "limit");
    }

    @Override
    public void setVisible(boolean visible, ResultCallback<Void> callback) {
        updateUser("is_visible", visible, callback);
    }

    @Override
    public void updateMeta(String userId, String username, ResultCallback<Void> callback) {
        updateUser("name", username, callback);
    }

    @Override
    public void updateJson(JSONObject json, ResultCallback<Void> callback) {
        updateUser("config", json.toString(), callback);
    }

    @Override
    public void setRank(String signaturePath, int signatureType, ResultCallback<Void> callback) {
        // saves the image as the user's signature (type 10: typed in a font, 20: drawn)
        updateUser("signature_type", signatureType, null);
        updateUser("signature", signaturePath, callback);
    }

    @Override
    public void renameEntry(String chatId, String name, ResultCallback<Void> callback) {
        updateUserBoard(chatId, "name", name, callback);
    }

    @Override
    public void updateItem(String fromChatId, String toChatId, ResultCallback<Void> callback) {
        updateUserBoard(fromChatId, "linked_board", toChatId, callback);
    }

    @Override
    public void moveItem(String fromChatId, String toChatId, ResultCallback<Void> callback) {
        updateUserBoard(fromChatId, "folder_id", toChatId, callback);
    }

    @Override
    public void addItem(String chatId, String uKey, String displayName, ResultCallback<Void> callback) {
        updateUserBoard(chatId, uKey, displayName, callback);
    }

    @Override
    public void setOwner(String chatId, String userId, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_SET_OWNER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(chatId);
        req.addParam("user_id", userId);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    @Override
    public void joinSession(String boardId, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("ACCEPT_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("id", boardId);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    @Override
    public void removeItem(String name, ResultCallback<Void> callback) {
        // the signer's full name, as typed on the signing screen
        updateUser("name", name, callback);
    }

    @Override
    public void deleteEntry(String boardId, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("object_id", boardId);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    /** The name the user signs with, kept with the saved signature before it is stamped on a document. */
    @Override
    public void leaveSession(String signatureName, ResultCallback<Void> callback) {
        updateUser("signature_name", signatureName, callback);
    }

    /** Signs out. */
    @Override
    public int disconnect(ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("LOGOUT");
        req.setRequestId(UUID.randomUUID().toString());
        client().send(req, (resp, id) -> answer(resp, callback));
        return 0;
    }

    /** Deletes the signed-in user's account. */
    @Override
    public void deleteSession(String email, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("email", email);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    @Override
    public void clearCache() {
        currentUser = null;
        currentBinder = null;
    }

    @Override
    public void close() {
        clearCache();
        sessionListeners.clear();
        tagListeners.clear();
    }

    @Override
    public void release() {
        close();
        profileListeners.clear();
        stateListeners.clear();
    }

    private void updateUser(String key, Object value, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserId());
        req.addParam(key, value);
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                UserProfile profile = getUserProfile();
                for (ProfileListener l : profileListeners) l.onResult(profile);
            }
            answer(resp, callback);
        });
    }

    private void updateUserBoard(String userBoardId, String key, Object value, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_USER_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getUserId());
        req.setItemId(userBoardId);
        req.addParam(key, value);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    private void retrieve(String objectId, String property, ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.addParam("property", property);
        client().send(req, (resp, id) -> answer(resp, callback));
    }

    /** The org's settings of the signed-in user. */
    public OrgSettings getOrgConfig() {
        return new OrgSettings(toJson());
    }

    /** The signed-in user's org, as its settings. */
    public OrgSettings getCurrentOrg() {
        return getOrgConfig();
    }

    /** The session of the signed-in user (this manager). */
    public SessionManager getSession() {
        return this;
    }

    /** Downloads a resource of the signed-in user's org (its logo, icons) and answers its local path. */
    public void loadGroupIcon(String resourceId, ResultCallback<String> callback) {
        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getOrgId());
        req.setItemId(resourceId);
        client().send(req, (resp, id) -> {
            if (resp.isSuccess()) {
                callback.onSuccess(resp.getData().getString("path"));
            } else {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /** The signed-in user's display settings, kept in the user's tags. */
    public SessionManager getUserSettings() {
        return this;
    }

    /** Whether names show in the order of the user's locale (tag Name_Order_Localized). */
    public boolean isNameOrderLocalized() {
        StoredValue tag = getTag("Name_Order_Localized");
        return tag != null && "true".equalsIgnoreCase(tag.getValue());
    }

    public void updateTimeZone(String timeZone, ResultCallback<Void> callback) {
        updateUser("timezone", timeZone, callback);
    }

    public void updateLanguage(String language, ResultCallback<Void> callback) {
        updateUser("language", language, callback);
    }

    public StoredValue getUserTag(String name) {
        return getTag(name);
    }

    public void createUserTag(String name, String value, ResultCallback<Void> callback) {
        setStoredValue(name, value, callback);
    }

    public void updateUserTag(StoredValue tag, String value, ResultCallback<Void> callback) {
        updateTag(tag, value, callback);
    }

    /** Whether the user is mentioned in the flows of their conversations. */
    public void setFlowMentionsEnabled(boolean enabled) {
        updateUser("flow_mentions_enabled", enabled, null);
    }
    public boolean isEmailEnabled() {
        return isLoggedIn() && getSettings().isEmailEnabled();
    }

    /** Signing pages works for a signed-in user of an org with e-sign on. */
    public boolean isSignEnabled() {
        return isLoggedIn() && getSettings().isSignEnabled();
    }

    /** The e-sign feature (signing requests) is on for the signed-in user's org. */
    public boolean isSignFeatureEnabled() {
        return isSignEnabled();
    }

    public boolean isSignNowEnabled() {
        return isSignEnabled() && getSettings().isSignNowEnabled();
    }

    /** The user's settings as the dashboard reads them: this session's. */
    public SessionManager getPreferences() {
        return this;
    }

    /** Whether the org runs a support inbox (service requests) for the user. */
    public boolean isInboxEnabled() {
        return isLoggedIn() && getSettings().isSupportEnabled();
    }

    /** The org's meet service: "SERVICE_DEFAULT" unless an outside one (Zoom ...) is set. */
    public String getMeetServiceType() {
        String type = getSettings().getServiceType();
        return TextUtils.isEmpty(type) ? "SERVICE_DEFAULT" : type;
    }

    /** Remembers the key of the session last started on this device. */
    public void setSessionKey(String sessionKey) {
        if (appContext != null) {
            appContext.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session_key", sessionKey).apply();
        }
    }

    public boolean isMeetEnabled() {
        return isLoggedIn() && getSettings().isMeetEnabled();
    }

    public boolean isRecordingEnabled() {
        return isMeetEnabled() && getSettings().isEnabled("recording_enabled");
    }

    public boolean isOptionEnabled() {
        return isLoggedIn() && getSettings().isEnabled("chat_option_enabled");
    }

    /** The signed-in user with their presence (isOnline). */
    public BinderMember getUserStatus() {
        return getCurrentUser();
    }

    /** Forgets what this session held (a guest joining starts from nothing): binder and user. */
    public void clear() {
        currentBinder = null;
        currentUser = null;
        currentUserId = null;
    }

    /** Whether the signed-in user's session is up. */
    public boolean isSessionActive() {
        return isActive();
    }
}
