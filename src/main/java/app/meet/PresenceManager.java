/*
 * Fetches, subscribes to and updates user presence through ApiClient requests, and stores the
 * user's own list of presence messages as a JSON property on the user. One-off queries send
 * QUERY_USER_PRESENCE; if the response is not a success, the request is repeated synchronously
 * with only_query_local set. Server answers are turned into PresenceStatus objects by
 * parseContacts. The listener set and subscriptionId are shared state: the first listener added
 * opens a server subscription whose pushes reach every listener, and removing the last one, or
 * close, tears it down. A status's title and text are joined with a newline in setStatus and split
 * back apart in parseContacts.
 */
package app.meet;

import app.model.Account2;

import android.text.TextUtils;
import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import app.model.User;

import app.api.ApiClient;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceManager implements PresenceApi {
    private static final String TAG = "o5";
    private final ApiClient client;
    /**
     * Id of the open server subscription, or null when none is open; set by addListener and
     * cleared by close or removeListener.
     */
    private String subscriptionId = null;
    /**
     * A set, so adding a listener twice has no effect and opens no second subscription.
     */
    private final Set<PresenceListener> listeners = new ArraySet<>();

    public PresenceManager(ApiClient client) {
        this.client = client;
    }

    /**
     * Runs the same one-off query as queryPresence; it does not add a subscription.
     */
    public <T extends User> void subscribeMembers(List<T> members, ResultCallback<Void> callback) {
        queryPresence(members, callback);
    }

    /** The members' presence; the listeners get it, the callback says it was fetched. */
    public <T extends User> void queryStatus(List<T> members, ResultCallback<Void> callback) {
        queryPresence(members, callback);
    }

    /** Asks for the users' presence; the listeners get it, the callback says it was fetched. */
    public <T extends User> void queryPresence(List<T> users, final ResultCallback<Void> callback) {
        // Ids are collected in the members' order; an empty list makes query return at once, so
        // neither the listeners nor the callback hear anything.
        List<String> ids = new ArrayList<>();
        for (T user : users) ids.add(user.getUserId());
        query(ids, new ResultCallback<List<PresenceStatus>>() {
            @Override
            public void onSuccess(List<PresenceStatus> statuses) {
                // Iterates over a copy, so a listener that adds or removes listeners while being
                // notified does not disturb the loop.
                for (PresenceListener l : new ArrayList<>(listeners)) l.onPresenceUpdated(statuses);
                // The callback is called without a null check, so callers must pass one; it
                // receives null, since the statuses go only to the listeners.
                callback.onSuccess(null);
            }

            @Override
            public void onError3(int code, String message) {
                // The error code and message are passed through unchanged.
                callback.onError3(code, message);
            }
        });
    }

    /**
     * An empty id collection returns at once without a request or a callback. On success, the
     * parsed statuses go to the callback, if there is one. On failure, the same ids are retried by
     * queryLocalPresence, which reports to the same callback.
     */
    @Override
    public void query(Collection<String> userIds, final ResultCallback<List<PresenceStatus>> callback) {
        if (userIds.isEmpty()) {
            return;
        }

        final ApiRequest req = new ApiRequest("QUERY_USER_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(client.getSessionKey());
        req.put("user_ids", userIds);
        Log.d(TAG, "query(), req={}", req);
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                Log.v(TAG, "query return " + response.toString());
                if (response.isSuccess()) {
                    final List<PresenceStatus> list = parseContacts(response.getData());
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                } else {
                    // The local fallback sends synchronously, so it runs on whatever thread
                    // delivered this failed response.
                    queryLocalPresence(userIds, callback);
                }
            }
        });

    }

    /**
     * Asks for every contact's presence with the online and client filters set;
     * handleContactsResult reports the answer.
     */
    @Override
    public void queryAllContacts(final ResultCallback<List<PresenceStatus>> callback) {
        final ApiRequest req = new ApiRequest("QUERY_ALL_CONTACTS_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(client.getSessionKey());
        req.put("filter_online", true);
        req.put("filter_client", true);

        Log.d(TAG, "queryContacts(), req={}", req);
        client.send(req, (response, message) -> handleContactsResult(callback, response, message));
    }

    private void handleContactsResult(final ResultCallback<List<PresenceStatus>> callback, final ApiResponse response, final String message) {
        Log.d(TAG, "queryContacts return " + response.getMessage());
        // A failed response is told to the callback, if there is one; a null callback ends here.
        if (!response.isSuccess()) {
            if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        // With no callback there is nothing to deliver, so the response is not parsed.
        if (callback == null) {
            return;
        }

        final List<PresenceStatus> list = parseContacts(response.getData());
        Iterator<PresenceStatus> it = list.iterator();
        // Keeps only entries whose status is exactly 100; statuses 100, 200 and 400 leave just the
        // first. The iterator's remove avoids a ConcurrentModificationException during the walk.
        while (it.hasNext()) {
            PresenceStatus status = it.next();
            if (status.presenceStatus != 100) {
                it.remove();
            }
        }
        callback.onSuccess(list);
    }

    /**
     * Repeats the user presence query with only_query_local set. client.send is called with a null
     * callback and its return value is used directly as the response, so this call sends
     * synchronously.
     */
    private void queryLocalPresence(final Collection<String> userIds, final ResultCallback<List<PresenceStatus>> callback) {
        if (userIds.isEmpty()) {
            return;
        }

        final ApiRequest req = new ApiRequest("QUERY_USER_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(client.getSessionKey());
        req.put("user_ids", userIds);
        req.put("only_query_local", true);
        Log.d(TAG, "queryFromLocal(), req={}", req);

        ApiResponse response = client.send(req, null);
        Log.d(TAG, "query return " + response);
        // A success reports the parsed list to the callback, if there is one, and any other answer
        // goes to the callback's onError.
        if (response != null && response.isSuccess()) {
            final List<PresenceStatus> list = parseContacts(response.getData());
            if (callback != null) {
                callback.onSuccess(list);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Null data gives an empty list. Otherwise each contact entry becomes one PresenceStatus, in
     * the order the server listed them.
     */
    private List<PresenceStatus> parseContacts(ResponseData data) {
        final List<PresenceStatus> list = new ArrayList<>();
        if (data != null) {
            final List<? extends ResponseData> contacts = data.getList("contacts");
            for (ResponseData contact : contacts) {
                final int status = contact.getInt("presence_status");
                // Status 400 reads its message from ooo_message and any other status from
                // presence_message; for example, status 200 uses presence_message.
                String message = contact.getString(status == 400 ? "ooo_message" : "presence_message");

                User backupUser = null;
                String backupUserId = contact.getString("ooo_backup_user");
                // A backup user is attached only when an id is present and the User built from it
                // is not disabled; otherwise it stays null.
                if (!TextUtils.isEmpty(backupUserId)) {
                    User u = new User(client.getSessionKey(), backupUserId);
                    if (!u.isDisabled()) {
                        backupUser = u;
                    }
                }

                list.add(new PresenceStatus(contact.getString("user_id"),
                        status,
                        contact.getLong("ooo_start_time"),
                        contact.getLong("ooo_end_time"),
                        message,
                        contact.getBoolean("is_customized"),
                        contact.getLong("accessed_time"),
                        contact.getBoolean("has_push_notification"),
                        contact.getLong("updated_time"),
                        backupUser));
                // away is a flag of its own, under a status of 200
                list.get(list.size() - 1).setAway(status == STATUS_BUSY && contact.getBoolean("is_away"));
                // a status the user wrote is sent as its title, then its text on a line of its own (setStatus)
                String[] custom = (message == null ? "" : message).split("\n", 2);
                // The split keeps at most two parts: "Lunch\nBack at 2\nok" gives title "Lunch"
                // and text "Back at 2\nok". A message with no newline keeps its whole text as the
                // title and an empty text.
                list.get(list.size() - 1).customTitle = custom[0];
                list.get(list.size() - 1).customContent = custom.length > 1 ? custom[1] : "";
            }
        }
        return list;
    }

    /**
     * The public form never marks the user away; setStatus is the only caller shown that can pass
     * true.
     */
    @Override
    public void updateStatus(int status, String presenceMessage, String oooMessage, String oooBackupUser, ResultCallback<Void> callback) {
        updateStatus(status, presenceMessage, oooMessage, oooBackupUser, false, callback);
    }

    /** As updateStatus, with whether the status is away (a flag of its own under a status of 200). */
    private void updateStatus(int status, String presenceMessage, String oooMessage, String oooBackupUser, boolean away,
                              ResultCallback<Void> callback) {
        // Only the PresenceUpdate's getMessage is put in the request, so the out-of-office message
        // and backup user given here are sent only if they shape that message.
        final PresenceUpdate update = new PresenceUpdate(presenceMessage, -1, oooMessage, oooBackupUser);

        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(requestId);
        req.setSessionKey(client.getSessionKey());
        // Status, message and away flag always travel together in one UPDATE_USER_PRESENCE
        // request.
        req.put("presence_status", status);
        req.put("presence_message", update.getMessage());
        req.put("is_away", away);

        Log.d(TAG, "update status: req={}", req);
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                Log.d(TAG, "update status: " + response.toString());
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * The out-of-office period, message and backup user id are sent as ooo_ fields. The status
     * argument reaches only the PresenceUpdate, and no presence_status field is put in this
     * request.
     */
    @Override
    public void updateOutOfOffice(long startTime, long endTime, int status, String outOfOfficeMessage, String backupUserJid, ResultCallback<Void> callback) {
        final PresenceUpdate update = new PresenceUpdate(null, status, outOfOfficeMessage, null);
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(requestId);
        req.setSessionKey(client.getSessionKey());

        req.put("ooo_start_time", startTime);
        req.put("ooo_end_time", endTime);
        req.put("ooo_message", update.getMessage());
        req.put("ooo_backup_user_id", backupUserJid);
        // the schedule info keeps the message picked, which the out-of-office screen shows again
        if (update.getMessage() != null) {
            // Stored as a JSON string; a message "Away" becomes {"message":"Away"}.
            req.put("ooo_schedule_info", new JSONObject(Collections.singletonMap("message", update.getMessage())).toString());
        }

        Log.d(TAG, "update OOO: req={}", req);
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                Log.d(TAG, "update OOO " + response.toString());
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Another entry point to queryPresence for a plain list of users.
     */
    public void queryPresenceStatus(List<User> users, ResultCallback<Void> callback) {
        queryPresence(users, callback);
    }

    /**
     * Empties the listener set first, then unsubscribes only if a subscription id is held.
     */
    @Override
    public void close() {
        listeners.clear();
        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }
        client.unsubscribe(subscriptionId);
        subscriptionId = null;
    }

    /**
     * The subscription is dropped only when the set becomes empty and an id is held; removing one
     * of several listeners keeps it open.
     */
    @Override
    public void removeListener(PresenceListener listener) {
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            return;
        }

        if (TextUtils.isEmpty(subscriptionId)) {
            return;
        }

        client.unsubscribe(subscriptionId);
        subscriptionId = null;
    }

    /** One account's presence (the first answer of query for its id). */
    public void requestPresence(Account2 account, final ResultCallback<PresenceStatus> callback) {
        // A single id is never empty, so query always sends; the callback gets the first status,
        // or null if the server returned none.
        query(Collections.singletonList(account.getAccountId()), new ResultCallback<List<PresenceStatus>>() {
            @Override
            public void onSuccess(List<PresenceStatus> statuses) {
                callback.onSuccess(statuses.isEmpty() ? null : statuses.get(0));
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    /**
     * Alias for addListener; removePresenceListener below is likewise an alias for removeListener.
     */
    public void addPresenceListener(PresenceListener listener) {
        addListener(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        removeListener(listener);
    }

    /**
     * A null listener is ignored, and so is a duplicate, since add then returns false.
     */
    @Override
    public void addListener(PresenceListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners.add(listener)) {
            // the server subscription is opened only for the first listener
            if (listeners.size() == 1) {
                // The handler is registered under a fresh id before the SUBSCRIBE_USER_PRESENCE
                // request carrying that same id is started.
                this.subscriptionId = UUID.randomUUID().toString();
                client.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
                    @Override
                    public void onEvent(ApiResponse response, String message) {
                        // Pushed events go through the same handling as the subscription's direct
                        // response.
                        onResponse(response, message);
                    }

                    @Override
                    public void onResponse(ApiResponse response, String message) {
                        if (response.isSuccess()) {
                            Log.d(TAG, "subscribe updated: " + response.body);
                            final List<PresenceStatus> list = parseContacts(response.getData());
                            // Each listener gets its own copy of the full list. It is then also
                            // called once for each entry whose user id equals the signed-in user's
                            // id.
                            for (PresenceListener l : listeners) {
                                l.onPresenceChanged(new ArrayList<>(list));
                                for (PresenceStatus s : list) {
                                    if (TextUtils.equals(s.getUserId(), client.getUserId())) l.onPresenceChanged(s);
                                }
                            }
                        } else {
                            Log.d(TAG, "subscribe response " + response.getMessage());
                        }
                    }
                });

                final ApiRequest req = new ApiRequest("SUBSCRIBE_USER_PRESENCE");
                req.setRequestId(subscriptionId);
                req.setSessionKey(client.getSessionKey());
                req.setSubscribe(true);
                Log.d(TAG, "subscribe(), request={}", req);
                client.startSubscription(req);
            }
        }
    }
    /** The user's own presence messages (status, title, text), kept on the user as a JSON list. */
    public List<CustomMessage> getCustomMessages() {
        // Returns an empty list when the property is empty. Every element built is a PresenceInfo,
        // which the casts in getStatuses and getPresences rely on.
        List<CustomMessage> list = new ArrayList<>();
        String json = client.getStringProperty(client.getUserId(), "", "custom_presence_messages");
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                PresenceInfo info = new PresenceInfo(o.optInt("status"), o.optString("title", null), o.optString("content", null),
                        o.optString("key", null));
                // optLong gives 0 when the entry has no id, matching the "not yet stored" value.
                info.id = o.optLong("id");
                list.add(info);
            }
        } catch (JSONException e) {
            // Bad JSON is logged, and the entries parsed before the error are still returned.
            Log.w(TAG, "bad custom presence messages: {}", json);
        }
        return list;
    }

    /**
     * Writes the messages as the user's whole custom_presence_messages property in one UPDATE_USER
     * request. Listeners are notified before the callback, and only on success.
     */
    public void updateCustomMessages(List<CustomMessage> messages, ResultCallback<Void> callback) {
        JSONArray array = new JSONArray();
        try {
            for (CustomMessage m : messages) {
                // putOpt leaves out null values, so the key is omitted for a plain CustomMessage
                // or a null key, and the id is omitted while it is 0.
                array.put(new JSONObject().put("status", m.status).put("title", m.title).put("content", m.content)
                        .putOpt("key", m instanceof PresenceInfo ? ((PresenceInfo) m).key : null)
                        .putOpt("id", m instanceof PresenceInfo && ((PresenceInfo) m).id != 0 ? ((PresenceInfo) m).id : null));
            }
        } catch (JSONException e) {
            // The callback is called here without a null check, so an encoding failure needs a
            // non-null callback; the error code is 400.
            callback.onError(400, e.getMessage());
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.addParam("custom_presence_messages", array.toString());
        client.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                if (response.isSuccess()) {
                    // The statuses and presences passed on are read back through getStringProperty
                    // after the update.
                    List<PresenceInfo> saved = getStatuses();
                    for (PresenceListener l : new ArrayList<>(listeners)) {
                        l.onStatusesUpdated(saved);
                        l.onPresencesChanged(getPresences());
                    }
                }
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /** The saved statuses of the status list; built-in ones carry the key of a default status. */
    public List<PresenceInfo> getStatuses() {
        // Each stored message is cast to PresenceInfo, which holds because getCustomMessages
        // builds only PresenceInfo objects.
        List<PresenceInfo> list = new ArrayList<>();
        for (CustomMessage m : getCustomMessages()) {
            list.add((PresenceInfo) m);
        }
        return list;
    }

    public void updateStatuses(List<PresenceInfo> statuses, ResultCallback<Void> callback) {
        // The input is copied first, so changes the caller makes to its list afterwards do not
        // affect what is written.
        final List<PresenceInfo> copy = new ArrayList<>(statuses);
        updateCustomMessages(new ArrayList<CustomMessage>(copy), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The wrapper lets a null callback through; updateCustomMessages always receives a
                // non-null callback here.
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) callback.onError(code, message);
            }
        });
    }

    /** Sets the user's presence with the chosen status's title and text as its message. */
    public void setStatus(int status, String title, String content, String key, ResultCallback<Void> callback) {
        // Title "Lunch" and text "Back soon" give "Lunch\nBack soon". An empty text gives just the
        // title, and an empty title gives just the text.
        String message = TextUtils.isEmpty(content) ? title : TextUtils.isEmpty(title) ? content : title + "\n" + content;
        Log.d(TAG, "setStatus(status={}, key={})", status, key);
        // Only the key "away" sets the away flag; no out-of-office message or backup user is sent.
        updateStatus(status, message, null, null, "away".equals(key), callback);
    }

    /** A presence message the user keeps (status 400: an out-of-office message); the key names it. */
    public static class Presence extends PresenceInfo {
        /**
         * Adds nothing to PresenceInfo but the out-of-office test below.
         */
        public Presence(int status, String title, String content, String key) {
            super(status, title, content, key);
        }

        public boolean isOutOfOffice() {
            return status == 400;
        }
    }

    /** All the presence messages the user keeps, in order. */
    public List<Presence> getPresences() {
        // Each stored message is copied into a Presence with the same key, and its id is carried
        // over.
        List<Presence> list = new ArrayList<>();
        for (CustomMessage m : getCustomMessages()) {
            Presence presence = new Presence(m.status, m.title, m.content, ((PresenceInfo) m).key);
            presence.id = ((PresenceInfo) m).id;
            list.add(presence);
        }
        return list;
    }

    /** Stores messages as the user's presence messages, then tells the listeners the new list. */
    public void saveMessages(List<Presence> messages, ResultCallback<Void> callback) {
        // updateCustomMessages has already sent onPresencesChanged to the listeners by the time
        // this success handler runs, so each listener hears it again with a fresh read.
        updateCustomMessages(new ArrayList<CustomMessage>(messages), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                List<Presence> saved = getPresences();
                for (PresenceListener l : new ArrayList<>(listeners)) {
                    l.onPresencesChanged(saved);
                }
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) callback.onError(code, message);
            }
        });
    }

    /** Turns out-of-office on from fromDate to toDate with the message (messageId names a kept one) and a backup user. */
    public void setOutOfOffice(long fromDate, long toDate, String messageId, String content, String backupUserId, ResultCallback<Void> callback) {
        // Always sends status 400 to updateOutOfOffice, along with the dates, text and backup
        // user.
        updateOutOfOffice(fromDate, toDate, 400, content, backupUserId, callback);
    }

    /** Turns out-of-office off (no period, no message). */
    public void disableOutOfOffice(ResultCallback<Void> callback) {
        // Zero start and end times, status 100, and no message or backup user.
        updateOutOfOffice(0, 0, 100, null, null, callback);
    }

    public static class PresenceInfo extends CustomMessage {
        /**
         * Empty keys are stored as null, so isBuiltIn is true only for a non-empty key.
         */
        public final String key;
        /** The id the service gives the message when it first stores it; 0 until then. */
        public long id;

        /**
         * Equality comes from CustomMessage, so key and id play no part in equals or hashCode.
         */
        public PresenceInfo(int status, String title, String content, String key) {
            super(status, title, content);
            this.key = TextUtils.isEmpty(key) ? null : key;
        }

        public boolean isBuiltIn() {
            return key != null;
        }
    }

    /** A presence message the user wrote: equal when status, title and text are. */
    public static class CustomMessage {
        /**
         * All three fields are final; a changed message is a new object.
         */
        public final int status;
        public final String title;
        public final String content;

        public CustomMessage(int status, String title, String content) {
            this.status = status;
            this.title = title;
            this.content = content;
        }

        @Override
        public boolean equals(Object o) {
            // Uses instanceof, so a PresenceInfo can equal a plain CustomMessage with the same
            // status, title and text.
            if (!(o instanceof CustomMessage)) {
                return false;
            }
            CustomMessage m = (CustomMessage) o;
            return status == m.status && Objects.equals(title, m.title) && Objects.equals(content, m.content);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, so equal messages share a hash.
            return Objects.hash(status, title, content);
        }
    }

    /** The presence of one user; a user the server doesn't answer for is an error. */
    public void queryPresence(User user, final ResultCallback<PresenceStatus> callback) {
        // A null or empty answer becomes error 404 naming the user id; otherwise the first status
        // is returned.
        query(Collections.singletonList(user.getUserId()), new ResultCallback<List<PresenceStatus>>() {
            @Override
            public void onSuccess(List<PresenceStatus> statuses) {
                if (statuses == null || statuses.isEmpty()) callback.onError3(404, "no presence for " + user.getUserId());
                else callback.onSuccess(statuses.get(0));
            }

            @Override
            public void onError3(int code, String message) {
                callback.onError3(code, message);
            }
        });
    }
}
