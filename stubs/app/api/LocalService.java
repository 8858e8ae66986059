// Stand-in for the collaboration service's server, in process behind the core client.
package app.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN for the collaboration service's server, which can't be had here. It sits behind the core
 * client (ApiClient, through ApiTransport) in the same process: no address, no network.
 *
 * An in-memory store that starts empty. It keeps objects (users, boards, orgs), each with its own
 * properties and named collections of items (a board's "users", "feeds", "files", "pages",
 * "folders", "todos", "comments", "transactions" ...; a user's "boards", the user's entries of the
 * boards the user belongs to). Each request type the app sends does its work on that store, and
 * every change is pushed to the subscriptions open on the changed collection: a list subscription
 * (RETRIEVE_LIST / RETRIEVE_TIMELINE_V1 with setSubscribe) gets {collection: [{id, operation}]}
 * with operation ADD, UPDATE or DELETE; a board subscription (SUBSCRIBE_BOARD) gets the same for
 * every collection of the board.
 *
 * Accounts exist once made by SIGN_UP (email or phone, password, names); LOGIN checks the password
 * against them and answers user_id and session_key; LOGOUT ends the session.
 *
 * Request types without a handler are answered with error 501, never with a made-up success.
 */
public final class LocalService implements ApiTransport {

    /** Work for one request type. */
    public interface Handler {
        ApiResponse handle(LocalService service, Call call);
    }

    /** One request as a handler sees it. */
    public static final class Call {
        public final String userId;
        public final ApiRequest request;
        final PushListener listener;

        Call(String userId, ApiRequest request, PushListener listener) {
            this.userId = userId == null ? "" : userId;
            this.request = request;
            this.listener = listener;
        }

        /** The object the request is scoped to: object id, else board id, else target, else user. */
        public String scope() {
            String[] ids = {request.getObjectId(), request.getBinderId(), request.getTargetId(),
                    request.getStringParam("board_id"), request.getStringParam("object_id"), request.getContext()};
            for (String id : ids) {
                if (id != null && !id.isEmpty()) return id;
            }
            return userId;
        }

        public String str(String key) {
            String v = request.getStringParam(key);
            return v == null ? "" : v;
        }

        public List<String> list(String key) {
            return asStringList(request.getParam(key));
        }
    }

    static final class Obj {
        final String id;
        final Map<String, Object> props = new ConcurrentHashMap<>();
        final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new ConcurrentHashMap<>();
        /** The last sequence number given to an item of this object. */
        long lastSequence;

        Obj(String id) {
            this.id = id;
            props.put("id", id);
        }

        LinkedHashMap<String, Map<String, Object>> coll(String name) {
            return collections.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        Map<String, Object> findItem(String itemId) {
            for (LinkedHashMap<String, Map<String, Object>> c : collections.values()) {
                Map<String, Object> m = c.get(itemId);
                if (m != null) return m;
            }
            return null;
        }
    }

    static final class Subscription {
        final String id;
        final String userId;
        final String objectId;
        /** The collection watched, or null for every collection of the object. */
        final String collection;
        final PushListener listener;
        /** The request type that opened it (SUBSCRIBE_BOARD ...). */
        final String type;

        Subscription(String id, String userId, String objectId, String collection, PushListener listener, String type) {
            this.id = id;
            this.type = type;
            this.userId = userId;
            this.objectId = objectId;
            this.collection = collection;
            this.listener = listener;
        }
    }

    private static volatile LocalService instance;

    private final Map<String, Obj> objects = new ConcurrentHashMap<>();
    /** Sign-in name (lower-case email or phone) to user id. */
    private final Map<String, String> logins = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private long clock;

    public static LocalService getInstance() {
        if (instance == null) {
            synchronized (LocalService.class) {
                if (instance == null) {
                    instance = new LocalService();
                }
            }
        }
        return instance;
    }

    /** A new, empty service in place of the current one (what a fresh install would meet). */
    public static synchronized LocalService reset() {
        instance = new LocalService();
        return instance;
    }

    public LocalService() {
        LocalHandlers.registerAll(this);
        MeetHandlers.registerAll(this);
    }

    public void register(String type, Handler handler) {
        handlers.put(type, handler);
    }

    File fileDir() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "local-service");
        dir.mkdirs();
        return dir;
    }

    /** The signed-in user of the latest request: whose view the per-user properties are read for. */
    private String viewer = "";

    // ---- ApiTransport ----

    @Override
    public synchronized ApiResponse execute(String userId, ApiRequest request, PushListener listener) {
        viewer = userId;
        Handler h = handlers.get(request.getType());
        if (h == null) {
            return ApiResponse.error(501, "unsupported request " + request.getType());
        }
        Call call = new Call(userId, request, listener);
        // a guest may ask to wait in a meet's waiting room and read its waiting users
        boolean guestWaits = request.getType().equals("CREATE_WAITING_USER")
                || (request.getType().equals("RETRIEVE_LIST") && "waiting_users".equals(request.getParam("property")));
        if (!LocalHandlers.OPEN_TYPES.contains(request.getType()) && !guestWaits && call.userId.isEmpty()) {
            return ApiResponse.error(ApiResponse.ERROR_UNAUTHORIZED, "not signed in");
        }
        return h.handle(this, call);
    }

    @Override
    public synchronized void cancelSubscription(String subscriptionId) {
        subscriptions.remove(subscriptionId);
    }

    @Override
    public Object readProperty(String objectId, String itemId, String key) {
        Obj o = objects.get(objectId);
        // a user's board entry read under their session's token is that entry (a board's user_board)
        if (o == null && userOfSession(objectId) != null && item(userOfSession(objectId), itemId) != null) return readProperty(userOfSession(objectId), itemId, key);
        // a binder read under a session's token (a listed template) is the binder itself, its own inner board
        if (o == null && userOfSession(objectId) != null && itemId != null) return "inner_board_id".equals(key) ? itemId : readProperty(itemId, "", key);
        if (o == null) return null;
        if (itemId == null || itemId.isEmpty()) {
            Object v = o.props.get(key);
            if (v == null && "client_team_ids".equals(key) && o.props.containsKey("org_id")) return LocalTeamHandlers.clientTeamIds(this, objectId);
            // an org is served from its own domain, the default org from the service's own host
            if (v == null && "server_url".equals(key) && o.props.containsKey("org_domain")) {
                return "https://" + (LocalHandlers.DEFAULT_ORG.equals(objectId) ? "localhost" : o.props.get("org_domain"));
            }
            // a user of an org who is no client (user type 100) is one of its internal users
            if (v == null && "is_internal_user".equals(key) && o.props.containsKey("org_id")) {
                Object type = o.props.get("user_type");
                return !Long.valueOf(100).equals(type);
            }
            // a board's entry of the user who asks (the client that last asked) is its "self board user"
            if (v == null && "self_board_user".equals(key) && o.collections.containsKey("users")
                    && o.coll("users").containsKey(viewer)) return viewer;
            // and its entry in that user's list of boards is its "user board"
            if (v == null && "user_board".equals(key) && o.collections.containsKey("users")) return LocalHandlers.userBoardOf(this, viewer, objectId);
            // a guest's meet is the meet board itself: the board it stands for is its own
            if (v == null && ("inner_board_id".equals(key) || "board_id".equals(key))
                    && Boolean.TRUE.equals(o.props.get("is_meet"))) return objectId;
            // a board's member counts are those of its members now (they follow joins, leaves and expels)
            if (v == null && ("total_members".equals(key) || "members_count".equals(key))
                    && o.collections.containsKey("users")) return (long) o.coll("users").size();
            if (v == null && o.collections.containsKey(key)) {
                return new ArrayList<>(o.coll(key).keySet());
            }
            // a board's access type is the reading user's, from their member entry
            if (v == null && "access_type".equals(key) && o.findItem(viewer) != null) {
                return o.findItem(viewer).get("access_type");
            }
            // a user's status code is their presence status (400 while an out-of-office period runs)
            if (v == null && "status_code".equals(key) && o.props.containsKey("user_id")) {
                return LocalCoreHandlers.presence(this, objectId).get("presence_status");
            }
            return v;
        }
        Map<String, Object> item = o.findItem(itemId);
        // an object that keeps a flow step's action reads the members of the board it is for
        if (item == null && o.props.get("binder_id") != null) return readProperty(String.valueOf(o.props.get("binder_id")), itemId, key);
        // one who has left the board (or was taken out) is still named by their user in its feeds
        if (item == null && o.collections.containsKey("users") && objects.containsKey(itemId)
                && Arrays.asList("name", "first_name", "last_name", "email").contains(key)) {
            return readProperty(itemId, "", key);
        }
        if (item == null) return null;
        Object v = item.get(key);
        // a board member's phone number is their user's now (one saved after they joined too)
        if ("phone_number".equals(key) && "users".equals(collectionOf(objectId, itemId))
                && objects.containsKey(String.valueOf(item.get("user_id")))) {
            return readProperty(String.valueOf(item.get("user_id")), "", key);
        }
        // a member entry's user type and client groups are its user's
        if (v == null && ("user_type".equals(key) || "client_team_ids".equals(key)) && item.get("user_id") != null
                && objects.containsKey(String.valueOf(item.get("user_id")))) {
            return readProperty(String.valueOf(item.get("user_id")), "", key);
        }
        // a member entry read by its own user (the client that last asked) is "myself"
        if (v == null && "is_myself".equals(key) && item.containsKey("user_id")) return itemId.equals(viewer);
        // a sign document's signee of the user who reads it is "my signee"; a field is read-only once its signer submits
        if (v == null && "my_signee".equals(key) && item.containsKey("signees")) {
            for (String id : asStringList(item.get("signees"))) {
                Map<String, Object> signee = o.findItem(id);
                if (signee != null && viewer.equals(String.valueOf(signee.get("actor")))) return id;
            }
        }
        // a folder's unread count: its sign documents waiting for the user who reads it to sign
        if (v == null && "unread_count".equals(key) && "folders".equals(collectionOf(objectId, itemId))) {
            long n = 0;
            for (Map<String, Object> sig : items(objectId, "signatures")) {
                if (itemId.equals(sig.get("folder_id")) && LocalActionFeeds.signatureInState(this, objectId, sig, "my_turn", viewer)) n++;
            }
            return n;
        }
        if (v == null && "readonly".equals(key) && item.containsKey("element_signature_signee")) {
            Map<String, Object> signee = o.findItem(String.valueOf(item.get("element_signature_signee")));
            return signee != null && Boolean.TRUE.equals(signee.get("is_submitted"));
        }
        if (v == null) {
            // a user's entry of a board reads through to the board
            Object ref = item.get("board_id");
            if (ref != null && !ref.equals(objectId)) {
                return readProperty(String.valueOf(ref), "", key);
            }
        }
        return v;
    }

    // ---- store helpers for handlers ----

    long now() {
        long t = System.currentTimeMillis();
        clock = Math.max(clock + 1, t);
        return clock;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    Obj obj(String id) {
        return objects.get(id);
    }

    Obj createObj(String id) {
        Obj o = new Obj(id);
        long t = now();
        o.props.put("created_time", t);
        o.props.put("updated_time", t);
        objects.put(id, o);
        return o;
    }

    void removeObj(String id) {
        objects.remove(id);
    }

    Collection<Obj> allObjects() {
        return Collections.unmodifiableCollection(objects.values());
    }

    Map<String, Object> item(String objectId, String itemId) {
        Obj o = objects.get(objectId);
        return o == null ? null : o.findItem(itemId);
    }

    /** Adds an item to a collection and pushes ADD. */
    Map<String, Object> addItem(String objectId, String collection, String itemId, Map<String, Object> values) {
        Obj o = objects.get(objectId);
        Map<String, Object> item = new ConcurrentHashMap<>();
        long t = now();
        item.put("created_time", t);
        item.put("updated_time", t);
        item.putAll(stripNulls(values));
        item.put("id", itemId);
        if (!item.containsKey("sequence")) item.put("sequence", ++o.lastSequence);
        o.coll(collection).put(itemId, item);
        o.props.put("updated_time", t);
        push(objectId, collection, itemId, "ADD");
        return item;
    }

    /** Merges values into an item and pushes UPDATE. */
    boolean updateItem(String objectId, String collection, String itemId, Map<String, Object> values) {
        Obj o = objects.get(objectId);
        if (o == null) return false;
        Map<String, Object> item = o.coll(collection).get(itemId);
        if (item == null) return false;
        item.putAll(stripNulls(values));
        long t = now();
        item.put("updated_time", t);
        o.props.put("updated_time", t);
        push(objectId, collection, itemId, "UPDATE");
        return true;
    }

    boolean removeItem(String objectId, String collection, String itemId) {
        Obj o = objects.get(objectId);
        if (o == null) return false;
        if (o.coll(collection).remove(itemId) == null) return false;
        o.props.put("updated_time", now());
        push(objectId, collection, itemId, "DELETE");
        return true;
    }

    /** The collection that holds the item, or null. */
    String collectionOf(String objectId, String itemId) {
        Obj o = objects.get(objectId);
        if (o == null) return null;
        for (Map.Entry<String, LinkedHashMap<String, Map<String, Object>>> e : o.collections.entrySet()) {
            if (e.getValue().containsKey(itemId)) return e.getKey();
        }
        return null;
    }

    List<Map<String, Object>> items(String objectId, String collection) {
        Obj o = objects.get(objectId);
        if (o == null) return new ArrayList<>();
        return new ArrayList<>(o.coll(collection).values());
    }

    /** Pushes one change of an item to the subscriptions watching its collection or object. */
    void push(String objectId, String collection, String itemId, String operation) {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            if (!s.objectId.equals(objectId)) continue;
            if (s.collection != null && !s.collection.equals(collection)) continue;
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("id", itemId);
            change.put("operation", operation);
            Map<String, Object> item = "DELETE".equals(operation) ? null : item(objectId, itemId);
            if (item != null) {
                for (Map.Entry<String, Object> e : item.entrySet()) {
                    change.putIfAbsent(e.getKey(), e.getValue());
                }
            }
            List<Object> changes = new ArrayList<>();
            changes.add(change);
            ResponseData data = new ResponseData();
            data.put(collection, changes);
            data.put("object_id", objectId);
            data.put("property", collection);
            s.listener.onPush(s.id, ApiResponse.success(data));
        }
    }

    /** Pushes a change of the object's own properties. */
    void pushObject(String objectId) {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            if (!s.objectId.equals(objectId) || s.collection != null) continue;
            ResponseData data = new ResponseData();
            data.put("object_id", objectId);
            Obj o = objects.get(objectId);
            if (o != null) data.put("board", new LinkedHashMap<>(o.props));
            s.listener.onPush(s.id, ApiResponse.success(data));
        }
    }

    /** The open subscriptions that watch the named collection of some object. */
    List<Subscription> subscriptionsOn(String collection) {
        List<Subscription> out = new ArrayList<>();
        for (Subscription s : subscriptions.values()) if (collection.equals(s.collection)) out.add(s);
        return out;
    }

    /** Pushes a board event (typing ...) to the object's subscribers other than the one who caused it. */
    void pushEvent(String objectId, String fromUserId, Map<String, Object> event) {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            if (!s.objectId.equals(objectId) || s.collection != null || s.userId.equals(fromUserId)) continue;
            List<Object> events = new ArrayList<>();
            events.add(event);
            s.listener.onPush(s.id, ApiResponse.success(new ResponseData().put("object_id", objectId).put("event", events)));
        }
    }

    void openSubscription(Call call, String objectId, String collection) {
        if (call.request.isSubscribe() && call.listener != null && call.request.getRequestId() != null) {
            subscriptions.put(call.request.getRequestId(),
                    new Subscription(call.request.getRequestId(), call.userId, objectId, collection, call.listener,
                            call.request.getType()));
        }
    }

    /**
     * UNSUBSCRIBE_*: closes the subscription the request names by its id, else the caller's ones
     * that openedBy opened on the request's object. Answers 404 when there is none.
     */
    ApiResponse closeSubscription(Call call, String openedBy) {
        String id = call.request.getRequestId();
        if (id != null && subscriptions.remove(id) != null) return ApiResponse.success(new ResponseData());
        String objectId = call.scope();
        boolean closed = subscriptions.values().removeIf(s -> s.userId.equals(call.userId)
                && s.objectId.equals(objectId) && openedBy.equals(s.type));
        return closed ? ApiResponse.success(new ResponseData()) : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such subscription");
    }

    // ---- accounts ----

    String userIdForLogin(String login) {
        return login == null ? null : logins.get(login.trim().toLowerCase(Locale.ROOT));
    }

    String createAccount(String login, String password, Map<String, Object> profile) {
        String userId = newId();
        Obj user = createObj(userId);
        user.props.putAll(stripNulls(profile));
        user.props.put("id", userId);
        user.props.put("user_id", userId);
        logins.put(login.trim().toLowerCase(Locale.ROOT), userId);
        passwords.put(userId, password);
        user.props.put("has_password", true);
        return userId;
    }

    void changeLogin(String userId, String oldLogin, String newLogin) {
        if (oldLogin != null && !oldLogin.isEmpty()) logins.remove(oldLogin.trim().toLowerCase(Locale.ROOT), userId);
        if (!newLogin.trim().isEmpty()) logins.put(newLogin.trim().toLowerCase(Locale.ROOT), userId);
    }

    boolean checkPassword(String userId, String password) {
        String p = passwords.get(userId);
        return p != null && p.equals(password);
    }

    boolean hasPassword(String userId) {
        return passwords.containsKey(userId);
    }

    void setPassword(String userId, String password) {
        passwords.put(userId, password);
    }

    String openSession(String userId) {
        String key = newId();
        sessions.put(key, userId);
        return key;
    }

    /** Who signed in with that session key (or access token), or null. */
    public String userOfSession(String key) {
        return key == null ? null : sessions.get(key);
    }

    /**
     * The integration server's word that it started the action it made in a board (DocuSign's
     * events/start): the transaction of that sequence (its copy into the board already put its line
     * in the feed). Returns null when the token, board or transaction is unknown.
     */
    public synchronized Map<String, Object> startedTransaction(String token, String boardId, long sequence) {
        if (userOfSession(token) == null || obj(boardId) == null) return null;
        for (Map<String, Object> t : items(boardId, "transactions")) {
            if (String.valueOf(sequence).equals(String.valueOf(t.get("sequence")))) return t;
        }
        return null;
    }

    /** The integration server's change of a board's transaction (its custom data), told to subscribers. */
    public synchronized void updateTransaction(String boardId, String transactionId, Map<String, Object> values) {
        updateItem(boardId, "transactions", transactionId, values);
    }

    boolean hasSession(String userId) {
        return sessions.containsValue(userId);
    }

    void closeSessions(String userId) {
        sessions.values().removeIf(userId::equals);
    }

    /** Removes the account: its sign-in, sessions, board memberships and user object. */
    void deleteAccount(String userId) {
        logins.values().removeIf(userId::equals);
        passwords.remove(userId);
        closeSessions(userId);
        for (Obj o : new ArrayList<>(objects.values())) {
            if (o.coll("users").containsKey(userId)) removeItem(o.id, "users", userId);
            if (o.coll("group_users").containsKey(userId)) removeItem(o.id, "group_users", userId);
        }
        objects.remove(userId);
    }

    Collection<String> accountIds() {
        return new ArrayList<>(logins.values());
    }

    // ---- files ----

    /** Writes content to a file under the service's folder and returns it. */
    File writeFile(String name, byte[] content) {
        File f = new File(fileDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    byte[] textBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // ---- values ----

    static Map<String, Object> stripNulls(Map<String, Object> values) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    static List<String> asStringList(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o != null) out.add(String.valueOf(o));
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                if (o != null) out.add(String.valueOf(o));
            }
        } else if (v != null && !String.valueOf(v).isEmpty()) {
            out.add(String.valueOf(v));
        }
        return out;
    }
}
