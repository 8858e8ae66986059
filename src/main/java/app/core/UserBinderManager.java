package app.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.ApiClient;
import app.data.CollectionChangeListener;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserBinderInteractorImpl;
import app.model.BinderUpdate;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * The signed-in user's conversations (the "boards" of the user object), or only the archived
 * ones: read once when the first listener comes and kept current from the service's pushes. An
 * entry that starts or stops matching (archived or not) is added to or removed from the list.
 */
public class UserBinderManager {
    private final boolean archivedOnly;
    /** Only the meets among them (the meet collection). */
    private final boolean meetsOnly;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BinderCollectionListener<UserBinder>> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, UserBinder> binders = new LinkedHashMap<>();
    private String subscriptionId;
    /** The client and user the list was read for; another sign-in starts the list over. */
    private ApiClient subscribedClient;
    private String subscribedUser;

    public UserBinderManager(boolean archivedOnly) {
        this(archivedOnly, false);
    }

    public UserBinderManager(boolean archivedOnly, boolean meetsOnly) {
        this.archivedOnly = archivedOnly;
        this.meetsOnly = meetsOnly;
    }

    private static ApiClient client() {
        return ClientFactory.getApiClient();
    }

    /** Drops the list and its listeners when the app's client or signed-in user changed. */
    private synchronized void forgetOtherSession() {
        if (subscribedClient != null && (subscribedClient != client()
                || !TextUtils.equals(subscribedUser, client().getUserId()))) {
            if (subscriptionId != null) subscribedClient.unsubscribe(subscriptionId);
            subscriptionId = null;
            subscribedClient = null;
            subscribedUser = null;
            binders.clear();
            listeners.clear();
            countListeners.clear();
        }
    }

    public synchronized List<UserBinder> getBinders() {
        forgetOtherSession();
        if (subscriptionId == null) read();
        return new ArrayList<>(binders.values());
    }

    /** The user's entry of that conversation (board id or entry id), or null. */
    public synchronized UserBinder findBinderById(String id) {
        forgetOtherSession();
        if (subscriptionId == null) {
            read();
        }
        for (UserBinder b : binders.values()) {
            if (TextUtils.equals(id, b.getId()) || TextUtils.equals(id, b.getBoardId())) return b;
        }
        return null;
    }

    public UserBinder findBinder(String id) {
        return findBinderById(id);
    }

    public UserBinder getBinder(String id) {
        return findBinderById(id);
    }

    public void addListener(BinderCollectionListener<UserBinder> listener) {
        if (listener == null) return;
        forgetOtherSession();
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        if (subscriptionId == null) {
            subscribe();
        } else {
            List<UserBinder> current = getBinders();
            onMain(() -> listener.onLoaded(current));
        }
    }

    private final Map<CollectionChangeListener<UserBinder>, BinderCollectionListener<UserBinder>> countListeners =
            new ConcurrentHashMap<>();

    /** Told of added, changed and updated binders (a change of the whole list reads as changed). */
    public void addListener(CollectionChangeListener<UserBinder> listener) {
        forgetOtherSession();
        if (listener == null || countListeners.containsKey(listener)) return;
        BinderCollectionListener<UserBinder> adapter = new BinderCollectionListener<UserBinder>() {
            @Override
            public void onAdded(Collection<UserBinder> items) {
                listener.onAdded(items);
            }

            @Override
            public void onChanged(Collection<UserBinder> items) {
                listener.onChanged(items);
            }

            @Override
            public void onUpdated(Collection<UserBinder> items) {
                listener.onUpdated(items);
            }

            @Override
            public void onRemoved(Collection<UserBinder> items) {
                listener.onRemoved(items);
            }
        };
        countListeners.put(listener, adapter);
        addListener(adapter);
    }

    public void removeListener(CollectionChangeListener<UserBinder> listener) {
        BinderCollectionListener<UserBinder> adapter = listener == null ? null : countListeners.remove(listener);
        if (adapter != null) removeListener(adapter);
    }

    public void removeListener(BinderCollectionListener<UserBinder> listener) {
        listeners.remove(listener);
        // Nobody listens any more: the subscription goes, and reads come from the client again.
        if (listeners.isEmpty()) {
            release();
        }
    }

    private boolean matches(UserBinder b) {
        return (!archivedOnly || b.isArchived()) && (!meetsOnly || b.isMeet());
    }

    private UserBinder entry(String userId, String id) {
        UserBinder b = new UserBinder();
        b.setIdentifier(userId);
        b.setId(id);
        return b;
    }

    /** Reads the list from the client's copy without waiting for a subscription. */
    private void read() {
        String me = client().getUserId();
        binders.clear();
        for (String id : client().getStringListProperty(me, "", "boards")) {
            UserBinder b = entry(me, id);
            if (matches(b)) binders.put(id, b);
        }
    }

    private void subscribe() {
        String me = client().getUserId();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(me);
        request.addParam("property", "boards");
        subscriptionId = request.getRequestId();
        subscribedClient = client();
        subscribedUser = me;
        client().subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                List<UserBinder> all;
                synchronized (UserBinderManager.this) {
                    binders.clear();
                    if (response.isSuccess()) {
                        for (ResponseData d : response.getData().getList("boards")) {
                            UserBinder b = entry(me, d.getString("id"));
                            if (!TextUtils.isEmpty(b.getId()) && matches(b)) binders.put(b.getId(), b);
                        }
                    }
                    all = new ArrayList<>(binders.values());
                }
                onMain(() -> {
                    for (BinderCollectionListener<UserBinder> l : listeners) l.onLoaded(all);
                });
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                if (response.isSuccess()) onChanges(me, response.getData().getList("boards"));
            }
        });
        client().subscribe(request);
    }

    private void onChanges(String me, List<ResponseData> changes) {
        List<UserBinder> added = new ArrayList<>();
        List<UserBinder> changed = new ArrayList<>();
        List<UserBinder> removed = new ArrayList<>();
        synchronized (this) {
            for (ResponseData change : changes) {
                String id = change.getString("id");
                if (TextUtils.isEmpty(id)) continue;
                UserBinder known = binders.get(id);
                UserBinder b = known != null ? known : entry(me, id);
                if ("DELETE".equals(change.getString("operation")) || !matches(b)) {
                    if (known != null) {
                        binders.remove(id);
                        removed.add(known);
                    }
                } else if (known == null) {
                    binders.put(id, b);
                    added.add(b);
                } else {
                    changed.add(b);
                }
            }
        }
        onMain(() -> {
            for (BinderCollectionListener<UserBinder> l : listeners) {
                if (!added.isEmpty()) l.onAdded(added);
                if (!changed.isEmpty()) l.onChanged(changed);
                if (!removed.isEmpty()) l.onRemoved(removed);
            }
        });
    }

    /** Closes the subscription; the next listener reads the list again. */
    public void release() {
        if (subscriptionId != null) {
            subscribedClient.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
        synchronized (this) {
            binders.clear();
        }
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** Accepts the invitation to the conversation. */
    public void join(UserBinder binder, ResultCallback<Void> callback) {
        acceptBinder(binder, callback);
    }

    public void acceptBinder(UserBinder binder, ResultCallback<Void> callback) {
        new UserBinderInteractorImpl().archiveBinder(binder, callback);
    }

    /** The user's entry of that conversation, or null (answered at once, from what is loaded). */
    public void queryUserBinder(String id, ResultCallback<UserBinder> callback) {
        callback.onSuccess(findBinderById(id));
    }

    /** The updates of those users' entries; a user whose entry is gone comes back deleted. */
    public void fetchBinderUpdates(List<String> userIds, ResultCallback<List<BinderUpdate>> callback) {
        List<BinderUpdate> updates = new ArrayList<>();
        for (String id : userIds) {
            // the user's entry in the org, read from the store (is_deleted once the user is removed)
            String org = SessionManager.getInstance().getCurrentUser().getOrgId();
            updates.add(new BinderUpdate(org, id));
        }
        callback.onSuccess(updates);
    }
}
