package app.meet;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.Account2;
import app.model.BinderMember;
import app.model.BinderUpdate;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * The signed-in user's session: who is signed in (through the core client), the current user and
 * account, the user's tags and stored values, and the listeners told when the session starts and
 * ends.
 */
public final class SessionManager {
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

    public String getSessionKey() {
        return client().getSessionKey();
    }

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

    public BinderMember getMyself() {
        return getCurrentUser();
    }

    public String getName() {
        return getCurrentUser().getName();
    }

    public Account2 getCurrentAccount() {
        return new Account2(getUserId(), null);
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

    public void setBinder(UserBinder binder) {
        currentBinder = binder;
        client().setCurrentBinderId(binder == null ? "" : binder.getBoardId());
    }

    /** The user's settings, kept as JSON in the user's "config" property. */
    public JSONObject getConfig() {
        String raw = client().getStringProperty(getUserId(), "", "config");
        try {
            return TextUtils.isEmpty(raw) ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // ---- listeners ----

    public void addSessionListener(SessionController.SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void removeSessionListener(SessionController.SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void removeListener(SessionController.SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void addTagListener(SessionController.TagListener listener) {
        tagListeners.add(listener);
    }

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

    private static void answer(ApiResponse resp, ResultCallback<Void> callback) {
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /** The session of the signed-in user (this manager). */
    public SessionManager getCurrentSession() {
        return this;
    }
}
