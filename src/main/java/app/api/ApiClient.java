package app.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The core client: sends ApiRequests to the service and hands each answer to its callback, keeps
 * the subscriptions that the service pushes updates to, reads stored properties, and holds the
 * signed-in user's session.
 */
public class ApiClient {

    /** Answer to one request. */
    public interface ResponseCallback {
        void onResponse(ApiResponse response, String requestId);
    }

    /**
     * Receiver of a subscription: the first answer goes to every "initial" method, each pushed
     * update to every "update" method; implementations override the ones they use.
     */
    public interface SubscribeCallback {
        default void onResponse(ApiResponse response, String requestId) {}
        default void onInitialResponse(ApiResponse response, String requestId) {}
        default void onSubscribeResponse(ApiResponse response, String requestId) {}
        default void onSubscribed(ApiResponse response, String requestId) {}
        default void onSnapshot(ApiResponse response, String requestId) {}
        default void onExecute(ApiResponse response, String requestId) {}
        default void onUpdate(ApiResponse response, String requestId) {}
        default void onUpdated(ApiResponse response, String requestId) {}
        default void onEvent(ApiResponse response, String requestId) {}
    }

    public enum UserState { NONE, CONNECTING, ONLINE }

    public enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    public interface UserStateListener {
        void onUserStateChanged(UserState state, int detailCode);
    }

    private final ApiTransport transport;
    private final Map<String, SubscribeCallback> subscribers = new ConcurrentHashMap<>();
    /** Last answer of each open subscription, for a receiver registered after the request. */
    private final Map<String, ApiResponse> initialAnswers = new ConcurrentHashMap<>();
    private final List<UserStateListener> userStateListeners = new CopyOnWriteArrayList<>();
    private final ApiTransport.PushListener pushListener = this::deliverUpdate;

    private volatile String userId = "";
    private volatile String sessionKey = "";
    private volatile String orgId = "";
    private volatile String currentBinderId = "";

    public ApiClient(ApiTransport transport) {
        this.transport = transport;
    }

    /** A client of the default service connection. */
    public ApiClient() {
        this(ClientFactory.getApiClient().transport);
    }

    private static OkHttpClient httpClient;

    /** A plain HTTP call of the service's links (a file's download link ...). */
    public Call newCall(Request request) {
        if (httpClient == null) httpClient = new OkHttpClient();
        return httpClient.newCall(request);
    }

    // ---- requests ----

    /** Sends the request; the answer goes to the callback (if any) and is also returned. */
    public ApiResponse send(ApiRequest request, ResponseCallback callback) {
        if (TextUtils.isEmpty(request.getRequestId())) {
            request.setRequestId(UUID.randomUUID().toString());
        }
        ApiResponse response;
        try {
            response = transport.execute(userId, request, pushListener);
        } catch (RuntimeException e) {
            response = ApiResponse.error(500, String.valueOf(e.getMessage()));
        }
        response.setRequestId(request.getRequestId());
        onAnswered(request, response);
        if (request.isSubscribe()) {
            initialAnswers.put(request.getRequestId(), response);
            SubscribeCallback sub = subscribers.get(request.getRequestId());
            if (sub != null) {
                deliverInitial(sub, response, request.getRequestId());
            }
        }
        if (callback != null) {
            callback.onResponse(response, request.getRequestId());
        }
        return response;
    }

    public ApiResponse send(ApiRequest request) {
        return send(request, null);
    }

    public ApiResponse sendRequest(ApiRequest request) {
        return send(request, null);
    }

    public ApiResponse sendRequest(ApiRequest request, ResponseCallback callback) {
        return send(request, callback);
    }

    public ApiResponse executeRequest(ApiRequest request, ResponseCallback callback) {
        return send(request, callback);
    }

    /** Keeps the session when a sign-in or sign-up is answered, drops it on sign-out. */
    private void onAnswered(ApiRequest request, ApiResponse response) {
        String type = request.getType();
        if (type == null) return;
        if (type.equals("LOGOUT")) {
            if (response.isSuccess()) {
                setSession("", "", "");
            }
        } else if (type.equals("CREATE_WAITING_USER") && response.isSuccess() && userId.isEmpty()) {
            guestId = response.getData().getString("user_id");
        } else if (response.isSuccess() && response.getData().has("session_key")
                && (type.equals("LOGIN") || type.startsWith("SIGN_UP") || type.startsWith("REGISTER")
                || type.startsWith("VERIFY"))) {
            ResponseData d = response.getData();
            setSession(d.getString("user_id"), d.getString("session_key"), d.getString("org_id"));
        }
    }

    // ---- subscriptions ----

    /** Sends a request that opens a subscription under its request id. */
    public void subscribe(ApiRequest request) {
        request.setSubscribe(true);
        send(request, null);
    }

    public void sendSubscribe(ApiRequest request) {
        subscribe(request);
    }

    public void sendSubscribeRequest(ApiRequest request) {
        subscribe(request);
    }

    public void sendSubscription(ApiRequest request) {
        subscribe(request);
    }

    public void sendSubscriptionRequest(ApiRequest request) {
        subscribe(request);
    }

    public void startSubscription(ApiRequest request) {
        subscribe(request);
    }

    /**
     * Registers the receiver of a subscription id. If the subscription was already opened, its
     * first answer is handed over now.
     */
    public void subscribe(String subscriptionId, SubscribeCallback callback) {
        subscribers.put(subscriptionId, callback);
        ApiResponse initial = initialAnswers.get(subscriptionId);
        if (initial != null) {
            deliverInitial(callback, initial, subscriptionId);
        }
    }

    public void addSubscription(String subscriptionId, SubscribeCallback callback) {
        subscribe(subscriptionId, callback);
    }

    public void registerSubscribeCallback(String subscriptionId, SubscribeCallback callback) {
        subscribe(subscriptionId, callback);
    }

    public void registerSubscribeListener(String subscriptionId, SubscribeCallback callback) {
        subscribe(subscriptionId, callback);
    }

    public void registerSubscriber(String subscriptionId, SubscribeCallback callback) {
        subscribe(subscriptionId, callback);
    }

    public void registerSubscription(String subscriptionId, SubscribeCallback callback) {
        subscribe(subscriptionId, callback);
    }

    public void listen(String subscriptionId, SubscribeCallback callback) {
        subscribe(subscriptionId, callback);
    }

    /** Closes the subscription on the service and forgets its receiver. */
    public void unsubscribe(String subscriptionId) {
        if (subscriptionId == null) return;
        subscribers.remove(subscriptionId);
        initialAnswers.remove(subscriptionId);
        transport.cancelSubscription(subscriptionId);
    }

    public void cancelSubscribe(String subscriptionId) {
        unsubscribe(subscriptionId);
    }

    public void removeSubscription(String subscriptionId) {
        unsubscribe(subscriptionId);
    }

    public void unlisten(String subscriptionId) {
        unsubscribe(subscriptionId);
    }

    public void unregisterSubscriber(String subscriptionId) {
        unsubscribe(subscriptionId);
    }

    public void unregisterSubscription(String subscriptionId) {
        unsubscribe(subscriptionId);
    }

    public void cancel(String requestId) {
        unsubscribe(requestId);
    }

    private void deliverInitial(SubscribeCallback cb, ApiResponse response, String id) {
        cb.onResponse(response, id);
        cb.onInitialResponse(response, id);
        cb.onSubscribeResponse(response, id);
        cb.onSubscribed(response, id);
        cb.onSnapshot(response, id);
        cb.onExecute(response, id);
    }

    private void deliverUpdate(String subscriptionId, ApiResponse update) {
        update.setRequestId(subscriptionId);
        SubscribeCallback cb = subscribers.get(subscriptionId);
        if (cb != null) {
            cb.onUpdate(update, subscriptionId);
            cb.onUpdated(update, subscriptionId);
            cb.onEvent(update, subscriptionId);
        }
    }

    // ---- stored properties ----

    /** A stored value as it is kept (string, number, boolean, list); null when there is none. */
    public Object getRawProperty(String objectId, String itemId, String key) {
        if (objectId == null) return null;
        return transport.readProperty(objectId, itemId == null ? "" : itemId, key);
    }

    public String getProperty(String objectId, String itemId, String key) {
        return getStringProperty(objectId, itemId, key);
    }

    public String getStringProperty(String objectId, String itemId, String key) {
        Object v = getRawProperty(objectId, itemId, key);
        return v == null ? "" : String.valueOf(v);
    }

    /** A reference property (an id of another object or item). */
    public String getObjectProperty(String objectId, String itemId, String key) {
        return getStringProperty(objectId, itemId, key);
    }

    public String findValue(String objectId, String itemId, String key) {
        return getStringProperty(objectId, itemId, key);
    }

    /** The object's own property, or the default when it has none. */
    public String getStringOrDefault(String objectId, String defaultValue, String key) {
        Object v = getRawProperty(objectId, "", key);
        return v == null ? defaultValue : String.valueOf(v);
    }

    public boolean getBooleanProperty(String objectId, String itemId, String key) {
        Object v = getRawProperty(objectId, itemId, key);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null && "true".equalsIgnoreCase(String.valueOf(v));
    }

    public long getLongProperty(String objectId, String itemId, String key) {
        Object v = getRawProperty(objectId, itemId, key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A list property as strings (ids for lists of items). */
    public ArrayList<String> getStringListProperty(String objectId, String itemId, String key) {
        ResponseData holder = new ResponseData();
        holder.put(key, getRawProperty(objectId, itemId, key));
        return holder.getStringList(key);
    }

    public String queryString(String objectId, String itemId, String key) {
        return getStringProperty(objectId, itemId, key);
    }

    public ArrayList<String> queryList(String objectId, String itemId, String key) {
        return getStringListProperty(objectId, itemId, key);
    }

    public boolean queryBoolean(String objectId, String itemId, String key) {
        return getBooleanProperty(objectId, itemId, key);
    }

    /** A board with more than two members (not a one-to-one chat). */
    public boolean isGroupBoard(String boardId) {
        return getLongProperty(boardId, "", "total_members") > 2;
    }

    /** Turns the signed-in user's notifications of a board on (level 0) or off. */
    public ApiResponse setBoardNotifications(String boardId, boolean enabled) {
        ApiRequest req = new ApiRequest("UPDATE_NOTIFICATION_LEVEL");
        req.setBinderId(boardId);
        req.addParam("level", enabled ? 0 : NOTIFICATIONS_OFF);
        return send(req, null);
    }

    /** Notification level that turns a board's notifications off. */
    public static final int NOTIFICATIONS_OFF = 20;

    // ---- session ----

    public void setSession(String userId, String sessionKey, String orgId) {
        boolean wasOnline = isConnected();
        this.userId = userId == null ? "" : userId;
        this.sessionKey = sessionKey == null ? "" : sessionKey;
        this.orgId = orgId == null ? "" : orgId;
        boolean online = isConnected();
        if (wasOnline != online) {
            for (UserStateListener l : userStateListeners) {
                l.onUserStateChanged(online ? UserState.ONLINE : UserState.NONE, 0);
            }
        }
    }

    public void addUserStateListener(UserStateListener listener) {
        userStateListeners.add(listener);
    }

    public void removeUserStateListener(UserStateListener listener) {
        userStateListeners.remove(listener);
    }

    public ConnectionState getConnectionState() {
        return isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    public boolean isConnected() {
        return !TextUtils.isEmpty(userId);
    }

    public String getUserId() {
        return userId;
    }

    /** The id a guest (nobody signed in) was given in a meet's waiting room. */
    private String guestId = "";

    public String getGuestId() {
        return guestId;
    }

    public String getCurrentUserId() {
        return userId;
    }

    public String getCurrentUser() {
        return userId;
    }

    /** The requests of this client run in the signed-in user's context. */
    public String getContext() {
        return userId;
    }

    public String getTargetId() {
        return userId;
    }

    /** The user's own object, which holds the user's boards, contacts and settings. */
    public String getUserBoardId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getCurrentBinderId() {
        return currentBinderId;
    }

    public void setCurrentBinderId(String binderId) {
        this.currentBinderId = binderId == null ? "" : binderId;
    }

    /** Whether the signed-in user owns or administers the board. */
    public boolean isAdmin(String boardId) {
        String role = getStringProperty(boardId, userId, "role");
        return "owner".equals(role) || "admin".equals(role) || "editor_admin".equals(role);
    }

    /** Whether the signed-in user hosts the meeting of that board. */
    public boolean isMeetHost(String boardId) {
        String host = getStringProperty(boardId, "", "host_id");
        return !TextUtils.isEmpty(host) && host.equals(userId);
    }
}
