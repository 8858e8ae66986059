package app.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.ApiClient;
import app.meet.ResultCallback;
import app.model.UserNotification;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * The signed-in user's notification list (the "notifications" of the user object), read once
 * when the first listener comes and kept current from the service's pushes: a new notification
 * reaches listeners through onNotificationsUpdated, a changed one through showNotifications, a
 * removed or dismissed one through onNotificationsRemoved. Dismissing one and confirming (marking
 * all read up to a time) go to the service.
 */
public class UserNotificationManager {

    /** The client given at construction; null: the app's client in use now. */
    private final ApiClient fixedClient;
    private ApiClient subscribedClient;
    private String subscribedUser;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BinderCollectionListener<UserNotification>> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, UserNotification> notifications = new LinkedHashMap<>();
    private String subscriptionId;
    private boolean loaded;

    public UserNotificationManager() {
        this(null);
    }

    public UserNotificationManager(ApiClient client) {
        this.fixedClient = client;
    }

    private ApiClient client() {
        return fixedClient != null ? fixedClient : ClientFactory.getApiClient();
    }

    /** After another sign-in (or another client), the list read for the earlier one is dropped. */
    private synchronized void forgetOtherSession() {
        if (subscribedClient != null && (subscribedClient != client()
                || !TextUtils.equals(subscribedUser, client().getUserId()))) {
            if (subscriptionId != null) {
                subscribedClient.unsubscribe(subscriptionId);
            }
            subscriptionId = null;
            subscribedClient = null;
            subscribedUser = null;
            notifications.clear();
            loaded = false;
            listeners.clear();
        }
    }

    public synchronized List<UserNotification> getNotifications() {
        forgetOtherSession();
        return new ArrayList<>(notifications.values());
    }

    public void addListener(BinderCollectionListener<UserNotification> listener) {
        forgetOtherSession();
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (subscriptionId == null) {
            load();
        } else if (loaded) {
            List<UserNotification> current = getNotifications();
            onMain(() -> listener.onNotificationsLoaded(current));
        }
    }

    public void removeListener(BinderCollectionListener<UserNotification> listener) {
        listeners.remove(listener);
    }

    private void load() {
        ApiClient client = client();
        String userId = client.getUserId();
        subscribedClient = client;
        subscribedUser = userId;
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userId);
        request.addParam("property", "notifications");
        subscriptionId = request.getRequestId();
        client.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                onLoaded(userId, response);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                onChanged(userId, response);
            }
        });
        client.subscribe(request);
    }

    private void onLoaded(String userId, ApiResponse response) {
        List<UserNotification> all;
        synchronized (this) {
            notifications.clear();
            if (response.isSuccess()) {
                for (ResponseData entry : response.getData().getList("notifications")) {
                    String id = entry.getString("id");
                    if (!TextUtils.isEmpty(id)) {
                        notifications.put(id, new UserNotification(userId, id));
                    }
                }
            }
            loaded = true;
            all = new ArrayList<>(notifications.values());
        }
        onMain(() -> {
            for (BinderCollectionListener<UserNotification> l : listeners) {
                l.onNotificationsLoaded(all);
            }
        });
    }

    private void onChanged(String userId, ApiResponse update) {
        if (!update.isSuccess()) {
            return;
        }
        List<UserNotification> added = new ArrayList<>();
        List<UserNotification> changed = new ArrayList<>();
        List<UserNotification> removed = new ArrayList<>();
        synchronized (this) {
            for (ResponseData change : update.getData().getList("notifications")) {
                String id = change.getString("id");
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                String operation = change.getString("operation");
                if ("DELETE".equals(operation)) {
                    UserNotification gone = notifications.remove(id);
                    removed.add(gone != null ? gone : new UserNotification(userId, id));
                    continue;
                }
                UserNotification n = notifications.get(id);
                if (n == null) {
                    n = new UserNotification(userId, id);
                    notifications.put(id, n);
                    added.add(n);
                } else if (n.isDismissed()) {
                    notifications.remove(id);
                    removed.add(n);
                } else {
                    changed.add(n);
                }
            }
        }
        onMain(() -> {
            for (BinderCollectionListener<UserNotification> l : listeners) {
                if (!added.isEmpty()) {
                    l.onNotificationsUpdated(added);
                }
                if (!changed.isEmpty()) {
                    l.showNotifications(changed);
                }
                if (!removed.isEmpty()) {
                    l.onNotificationsRemoved(removed);
                }
            }
        });
    }

    /** Removes one notification from the user's list on the service. */
    public void dismiss(UserNotification notification, ResultCallback<Void> callback) {
        ApiClient client = client();
        ApiRequest request = new ApiRequest("USER_DISMISS_NOTIFICATION");
        request.setObjectId(client.getUserId());
        request.setItemId(notification.getId());
        client.send(request, (response, requestId) -> answer(response, callback));
    }

    /** Marks every notification up to the given time as read. */
    public void confirm(long upTo, ResultCallback<Void> callback) {
        ApiClient client = client();
        ApiRequest request = new ApiRequest("USER_CONFIRM_NOTIFICATIONS");
        request.setObjectId(client.getUserId());
        request.addParam("timestamp", upTo);
        client.send(request, (response, requestId) -> answer(response, callback));
    }

    private void answer(ApiResponse response, ResultCallback<Void> callback) {
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /** Closes the subscription; the next listener reads the list again. */
    public void release() {
        if (subscriptionId != null) {
            (subscribedClient != null ? subscribedClient : client()).unsubscribe(subscriptionId);
            subscriptionId = null;
            subscribedClient = null;
            subscribedUser = null;
        }
        synchronized (this) {
            notifications.clear();
            loaded = false;
        }
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
