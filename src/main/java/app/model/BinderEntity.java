package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.api.ApiClient;
import app.callback.LoadCallback;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import model.Entity;

/**
 * Base of the models: a view onto one stored object (a board, user, group ...) or one item inside
 * it (a feed, file, page, to-do ...), read through the core client. The object id goes by
 * binderId, boardId and objectId; the item id by itemId and, for items, id.
 */
public class BinderEntity implements Entity {

    /** Progress and outcome of fetching a resource of an entity to a local file. */
    public interface DownloadCallback {
        default void onProgress(String id, long current, long total) {}
        default void onDownloadProgress(String id, long current, long total) {}
        default void onCompleted(String id, String path) {}
        default void onComplete(String id, String path) {}
        default void onDownloaded(String id, String path) {}
        default void onSuccess(String id, String path) {}
        default void onDownloadSucceeded(String id, String path) {}
        default void onDownloadComplete(String id, String path) {}
        default void onFailed(String id, int code, String message) {}
        default void onError(String id, int code, String message) {}
        default void onDownloadFailed(String id, int code, String message) {}
        default void onDownloadError(String id, int code, String message) {}
    }

    // the object id under the names the models use; the setters keep them equal
    protected String binderId;
    protected String boardId;
    protected String objectId;
    protected String scopeId;
    protected String mObjectId;
    // the item id (and, for items, the own id)
    protected String itemId;
    protected String id;
    protected String mId;
    protected String sessionKey;
    protected ApiClient apiClient;
    protected ApiClient mApiClient;
    protected ApiClient client;
    /** Values set on this instance; they take the place of the stored ones. */
    protected final Map<String, Object> localValues = new HashMap<>();
    /** Set for an entity that is an object by itself (no item inside another object). */
    private boolean objectLevel;

    public BinderEntity() {
        this(ClientFactory.getApiClient(), null, null);
    }

    public BinderEntity(String objectId) {
        this(objectId, null);
    }

    public BinderEntity(String objectId, String itemId) {
        this(ClientFactory.getApiClient(), objectId, itemId);
    }

    public BinderEntity(ApiClient apiClient, String objectId, String itemId) {
        this.apiClient = apiClient != null ? apiClient : ClientFactory.getApiClient();
        this.mApiClient = this.apiClient;
        this.client = this.apiClient;
        objectLevel = TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(objectId);
        setBinderId(objectId);
        setItemId(itemId);
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    // ---- ids ----

    public String getBinderId() {
        follow();
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
        this.boardId = binderId;
        this.objectId = binderId;
        this.scopeId = binderId;
        this.mObjectId = binderId;
        this.sessionKey = binderId;
        if (objectLevel) {
            this.id = binderId;
            this.mId = binderId;
        }
    }

    public String getBoardId() {
        return binderId;
    }

    public void setBoardId(String boardId) {
        setBinderId(boardId);
    }

    public String getObjectId() {
        follow();
        return binderId;
    }

    /** The id of the board this entity lives in. */
    public String getBoardData() {
        return binderId;
    }

    /** The id of the board this entity lives in. */
    public String getBinderEntity() {
        return binderId;
    }

    public void setObjectId(String objectId) {
        setBinderId(objectId);
    }

    public String getScopeId() {
        return binderId;
    }

    public void setScopeId(String scopeId) {
        setBinderId(scopeId);
    }

    public void setUserBoardRef(String ref) {
        setBinderId(ref);
    }

    public String getParentBinderId() {
        return binderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
        if (!objectLevel) {
            this.id = itemId;
            this.mId = itemId;
        }
    }

    public void category(String itemId) {
        setItemId(itemId);
    }

    /** The entity's own id: the item id for an item, the object id for an object. */
    public String getId() {
        follow();
        return id;
    }

    public void setId(String id) {
        if (objectLevel) {
            setBinderId(id);
        } else {
            setItemId(id);
        }
    }

    /** The key the object is reached by: the one set, else the object id. */
    public String getSessionKey() {
        follow();
        return sessionKey != null ? sessionKey : binderId;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        // an item given only its object's key (a page's file) is in that object
        if (binderId == null) setBinderId(sessionKey);
    }

    // ---- stored properties ----

    protected String objectKey() {
        follow();
        return binderId != null ? binderId : "";
    }

    /** A model of this package may set the objectId and itemId fields themselves: the other names follow them. */
    private void follow() {
        if (binderId == null && objectId != null) {
            setBinderId(objectId);
            setItemId(itemId);
        }
    }

    protected String itemKey() {
        return itemId == null ? "" : itemId;
    }

    /** Sets a value on this instance only; getters return it in place of the stored value. */
    public void put(String key, Object value) {
        localValues.put(key, value);
    }

    /** The value set on this instance, else the stored one; null when there is none. */
    public Object getValue(String key) {
        if (localValues.containsKey(key)) return localValues.get(key);
        return apiClient.getRawProperty(objectKey(), itemKey(), key);
    }

    public String getString(String key) {
        Object v = getValue(key);
        return v == null ? "" : String.valueOf(v);
    }

    public String getProperty(String key) {
        return getString(key);
    }

    public String getStringProperty(String key) {
        return getString(key);
    }

    public long getLong(String key) {
        Object v = getValue(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getLongProperty(String key) {
        return getLong(key);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public int getIntProperty(String key) {
        return getInt(key);
    }

    public boolean getBoolean(String key) {
        Object v = getValue(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).longValue() != 0;
        return v != null && "true".equalsIgnoreCase(String.valueOf(v));
    }

    public boolean getBooleanProperty(String key) {
        return getBoolean(key);
    }

    public float getFloat(String key, float defaultValue) {
        Object v = getValue(key);
        if (v instanceof Number) return ((Number) v).floatValue();
        if (v != null) {
            try {
                return Float.parseFloat(String.valueOf(v));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** A list property as ids (or plain values). */
    public ArrayList<String> getStringList(String key) {
        Object v = getValue(key);
        ArrayList<String> out = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o != null) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    public ArrayList<String> getList(String key) {
        return getStringList(key);
    }

    public ArrayList<String> getStringListProperty(String key) {
        return getStringList(key);
    }

    /** Whether the stored object or item exists. */
    public boolean exists() {
        return apiClient.getRawProperty(objectKey(), itemKey(), "id") != null;
    }

    // ---- resources ----

    /**
     * Fetches the resource that the property names into a local file named localName; the
     * callback hears the outcome with the file's path.
     */
    public void downloadResource(String key, String localName, LoadCallback callback) {
        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectKey());
        req.setItemId(itemKey());
        req.addParam("property", key);
        req.addParam("local_name", localName);
        apiClient.send(req, callback);
    }

    /** Downloads the resource a property names to a new local file; callback gets its path. */
    public void download(String key, DownloadCallback callback) {
        downloadResource(key, UUID.randomUUID().toString(), new LoadCallback(key, callback));
    }

    public void setString(String key, String localName, LoadCallback callback) {
        downloadResource(key, localName, callback);
    }

    public void updateString(String key, String localName, LoadCallback callback) {
        downloadResource(key, localName, callback);
    }

    public void updateProperty(String key, String localName, LoadCallback callback) {
        downloadResource(key, localName, callback);
    }

    public void putAsync(String key, String localName, LoadCallback callback) {
        downloadResource(key, localName, callback);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BinderEntity that = (BinderEntity) o;
        return Objects.equals(binderId, that.binderId) && Objects.equals(itemId, that.itemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(binderId, itemId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{binderId='" + binderId + "', itemId='" + itemId + "'}";
    }

    // ---- the same reads under the names the Kotlin models use ----

    public boolean getPropertyBoolean(String key) {
        return getBoolean(key);
    }

    public int getPropertyInt(String key) {
        return getInt(key);
    }

    public long getPropertyLong(String key) {
        return getLong(key);
    }

    public float getPropertyFloat(String key, float defaultValue) {
        return getFloat(key, defaultValue);
    }

    public ArrayList<String> getPropertyStringArray(String key) {
        return getStringList(key);
    }

    /** The id that names this entity across the service: its object id. */
    public String getUniqueId() {
        return getObjectId();
    }
}
