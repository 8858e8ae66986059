/*
 * Contract for the signed-in session: state queries, listener registration, and asynchronous
 * operations that report through ResultCallback. It carries its own listener types, which are
 * added and removed in matching pairs. SessionListener has a default for every method,
 * EmptySessionListener gives empty bodies, TagListener reports StoredValue tag changes, and
 * ProfileListener reports UserProfile results. It also defines the UpgradeState and LoadState
 * enums.
 */
package app.meet;

import app.model.Account2;
import app.model.ConnectionStatus;
import app.model.Group2;
import app.model.Item;
import app.model.Room;
import app.model.User;
import app.model.UserProfile;
import app.model.BinderUpdate;

import java.util.List;

import org.json.JSONObject;

public interface SessionController {
    /** The signed-in user. */
    User getCurrentUser();

    /**
     * getUpgradeState returns one of these three values.
     */
    enum UpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    /**
     * The value type returned by getSnapshot.
     */
    enum LoadState {
        LOADING,
        LOAD_COMPLETE
    }

    /**
     * Overrides nine callbacks with empty bodies. Unlike the SessionListener default, its onUpdate
     * does not forward to onProfileUpdated, so a subclass that only overrides onProfileUpdated is
     * not reached through onUpdate.
     */
    class EmptySessionListener implements SessionListener {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onReconnecting() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onMessage(Room group) {
        }

        @Override
        public void onUpdate() {
        }

        @Override
        public void onClose() {
        }
    }

    /**
     * Every method has a default, so implementers override only what they need.
     */
    interface SessionListener {
        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onReconnecting() {
        }

        default void onError() {
        }

        default void onStarted() {
        }

        default void onStopped() {
        }

        default void onMessage(Room settings) {
        }

        /**
         * The one default with a body: onUpdate forwards to onProfileUpdated. Overriding
         * onProfileUpdated alone therefore also catches onUpdate, unless onUpdate itself is
         * overridden.
         */
        default void onUpdate() {
            onProfileUpdated();
        }

        default void onClose() {
        }

        default void onProfileUpdated() {
        }

        default void onSessionConnected() {
        }

        default void onSessionDisconnected() {
        }

        default void onSessionReconnecting() {
        }

        default void onSessionExpired() {
        }

        default void onSessionKickedOut() {
        }

        default void onRoomChanged(Room room) {
        }

        default void onAvatarUpdated() {
        }

        default void onPresenceUpdated() {
        }
    }

    interface TagListener {
        /**
         * Each callback receives the affected tag as a StoredValue, whose getName is its key.
         */
        void onTagCreated(StoredValue tag);

        void onTagUpdated(StoredValue tag);

        void onTagDeleted(StoredValue tag);
    }

    interface ProfileListener {
        void onResult(UserProfile info);
    }

    void setLimit(int value, ResultCallback<Void> callback);

    void setOwner(String chatId, String binderId, ResultCallback<Void> callback);

    /**
     * isLoaded, isOpen, isConnected, isActive and isReady are separate queries; the interface ties
     * none of them to another.
     */
    boolean isLoaded();

    /**
     * moveItem and updateItem share the same from/to chat id signature.
     */
    void moveItem(String fromChatId, String toChatId, ResultCallback<Void> callback);

    void leaveSession(String accessToken, ResultCallback<Void> callback);

    ConnectionStatus getStatus();

    void updateMeta(String userId, String username, ResultCallback<Void> callback);

    void setRank(String streamId, int index, ResultCallback<Void> callback);

    void setTitle(String accessToken);

    /**
     * createEntry and updateEntry take the same six strings in the same order.
     */
    void createEntry(String status, String page, String email, String phone, String token, String subject,
                     ResultCallback<Void> callback);

    void fetchTitles(ResultCallback<String> callback);

    String getId();

    void joinSession(String streamId, ResultCallback<Void> callback);

    void updateEntry(String status, String page, String email, String phone, String token, String subject,
                     ResultCallback<Void> callback);

    void removeListener(SessionListener listener);

    boolean isOpen();

    void updateItem(String fromChatId, String toChatId, ResultCallback<Void> callback);

    void fetchItem(String fromChatId, ResultCallback<Room> callback);

    void syncTags(ResultCallback<Void> callback);

    String getKeyName();

    void loadSession(ResultCallback<Void> callback);

    void updateTagValue(StoredValue storedValue, String tagName, ResultCallback<Void> callback);

    void fetchNames(ResultCallback<String> callback);

    boolean isConnected();

    /**
     * syncItems and disconnect return an int as well as reporting through the callback.
     */
    int syncItems(ResultCallback<Void> callback);

    void updateJson(JSONObject json, ResultCallback<Void> callback);

    void addItem(String chatId, String uKey, String displayName, ResultCallback<Void> callback);

    int disconnect(ResultCallback<Void> callback);

    UpgradeState getUpgradeState();

    void removeItem(String streamId, ResultCallback<Void> callback);

    LoadState getSnapshot();

    void setVisible(boolean chatId, ResultCallback<Void> callback);

    void deleteSession(String email, ResultCallback<Void> callback);

    int getCount();

    void removeProfileListener(ProfileListener listener);

    void fetchSessionId(ResultCallback<String> callback);

    boolean isActive();

    boolean isReady();

    void close();

    void deleteEntry(String nodeId, ResultCallback<Void> callback);

    void clearCache();

    void addTagListener(TagListener listener);

    void setEnabled(boolean code);

    /**
     * Item.DownloadCallback instances serve here as state listeners, paired with addStateListener.
     */
    void removeStateListener(Item.DownloadCallback cb);

    void addProfileListener(ProfileListener listener);

    void addStateListener(Item.DownloadCallback cb);

    /** Fetches the signed-in user's saved signature image; the callback's onSuccess gets its local path. */
    void downloadFile(Item.DownloadCallback cb);

    /**
     * fetchEntity and fetchEntityName take the same key and deliver a Group2 or a String.
     */
    void fetchEntity(String key, ResultCallback<Group2> callback);

    void fetchEntityName(String key, ResultCallback<String> callback);

    void deleteTag(StoredValue tag, ResultCallback<Void> callback);

    String getServerUrl();

    JSONObject toJson();

    void fetchValue(String name, ResultCallback<String> callback);

    String getName();

    void removeTagListener(TagListener listener);

    void renameEntry(String chatId, String oldId, ResultCallback<Void> callback);

    String getTag();

    UserProfile getUserProfile();

    String getSessionId();

    void release();

    Account2 getConfig();

    void setItem(Room serviceReq);

    void fetchEntities(ResultCallback<List<BinderUpdate>> callback);

    void addListener(SessionListener listener);

    /**
     * Looks up one tag by streamId; listTags and getTags give the whole list.
     */
    StoredValue findTag(String streamId);

    List<StoredValue> listTags();

    /**
     * Delegates to listTags, so implementers provide only listTags.
     */
    default List<StoredValue> getTags() {
        return listTags();
    }

    int getTotalCount();
}
