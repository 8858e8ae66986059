package app.meet;

import android.net.Uri;

import com.belrazo.util.Log;

import app.data.CollectionChangeListener;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.core.ClientFactory;
import app.api.ApiClient;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A process-wide singleton. The JVM initialises SingletonHolder lazily and thread-safely on the
 * first getInstance call.
 */
public class BinderLoader implements Cleanable {

    private static final String TAG = "q";

    private String subscriptionId;

    private ApiClient sdk;

    /** A link opened before sign-in, to open once signed in. */
    private Uri pendingUri;

    public BinderLoader() {
        sdk = ClientFactory.getApiClient();
    }

    /** The board whose members this loader counts. */
    private Room room;

    private final Set<CollectionChangeListener<?>> memberListeners = new LinkedHashSet<>();

    public BinderLoader(ApiClient sdk, String boardId) {
        this.sdk = sdk;
        room = new Room();
        room.setBinderId(boardId);
    }

    /** The board loadBinder and loadTransaction read. */
    public void setBinderId(String binderId) {
        room = new Room();
        room.setBinderId(binderId);
    }

    /** Answers the board once it is known to this client, else 404. viewToken is unused here. */
    public void loadBinder(String viewToken, ResultCallback<Room> callback) {
        if (room != null && room.exists()) {
            callback.onSuccess(room);
        } else {
            callback.onError3(404, "no such board");
        }
    }

    /** Answers the board's transaction transactionId, else 404. */
    public void loadTransaction(String transactionId, ResultCallback<Transaction> callback) {
        Transaction transaction = room == null ? null : new Transaction(room.getBinderId(), transactionId);
        if (transaction != null && transaction.exists()) {
            callback.onSuccess(transaction);
        } else {
            callback.onError3(404, "no such transaction");
        }
    }

    public List<BinderMember> getMembers() {
        return room == null ? new ArrayList<>() : room.getMembers();
    }

    /** The subscription to the board's members, open while listeners are kept. */
    private String membersSubscriptionId;

    /** Each pushed batch of members added to or removed from the board is told to the listeners. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void subscribe(CollectionChangeListener<?> listener) {
        memberListeners.add(listener);
        if (membersSubscriptionId != null || room == null) return;
        membersSubscriptionId = UUID.randomUUID().toString();
        sdk.listen(membersSubscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                List<Object> added = new ArrayList<>(), removed = new ArrayList<>();
                for (ResponseData user : response.getData().getList("users")) {
                    if ("ADD".equals(user.getString("operation"))) added.add(user);
                    if ("DELETE".equals(user.getString("operation"))) removed.add(user);
                }
                for (CollectionChangeListener l : new ArrayList<>(memberListeners)) {
                    if (!added.isEmpty()) l.onMembersAdded(added);
                    if (!removed.isEmpty()) l.onMembersRemoved(removed);
                }
            }
        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(room.getBinderId());
        req.addParam("property", "users");
        req.setRequestId(membersSubscriptionId);
        sdk.subscribe(req);
    }

    public void close() {
        memberListeners.clear();
        sdk.unsubscribe(membersSubscriptionId);
        membersSubscriptionId = null;
        cleanup();
    }

    @Override
    public void cleanup() {
        // A no-op when no subscription id is held, so repeated cleanup calls do nothing.
        if (!StringUtils.isEmpty(subscriptionId)) {
            Log.i(TAG, "cleanup");
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            // The subscription id doubles as the request id.
            req.setRequestId(subscriptionId);
            req.setObjectId(sdk.getUserId());
            // A null callback means the unsubscribe response is not handled.
            sdk.send(req, null);
            sdk.unregisterSubscription(subscriptionId);
            subscriptionId = null;
        }
    }

    /** Whether the portal is picked by site name (multi-domain accounts); set by the app at start. */
    public static boolean siteNameEnabled;

    /** Stops loading while the app's screens are paused: the audit-log subscription is dropped. */
    public void pause() {
        cleanup();
    }

    private static class SingletonHolder {
        public static final BinderLoader INSTANCE = new BinderLoader();
    }

    public static BinderLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /** Whether the signed-in user's data is there (the client has a session). */
    public boolean isLoaded() {
        // The app-wide loader asks the app's client now in use (it changes with the account).
        ApiClient client = this == SingletonHolder.INSTANCE ? ClientFactory.getApiClient() : sdk;
        return client != null && client.isConnected();
    }

    public void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    public boolean hasPendingUri() {
        return pendingUri != null;
    }

    /** The pending link, handed over once: it is cleared. */
    public Uri getPendingUri() {
        Uri uri = pendingUri;
        pendingUri = null;
        return uri;
    }
}
