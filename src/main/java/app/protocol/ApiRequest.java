package app.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the service: a type such as "CREATE_BOARD" or "RETRIEVE_LIST", the ids it is
 * scoped to, and named parameters. The many add/put forms the callers use all store a named value.
 */
public class ApiRequest {
    private final String type;
    private String requestId;
    private String binderId;
    private String objectId;
    private String itemId;
    private String userId;
    private String sessionKey;
    private String targetId;
    private String parentId;
    private String resourceId;
    private String scope;
    private String context;
    private String operation;
    private boolean subscribe;
    private boolean boardScoped;
    private boolean forceUpdate;
    private boolean hasCallback = true;
    private boolean admin;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<String> filters = new ArrayList<>();

    public ApiRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public ApiRequest addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public ApiRequest putParam(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest put(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest putBoolean(String key, Boolean value) {
        return addParam(key, value);
    }

    public ApiRequest putFlag(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest putAttribute(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest putLong(String key, long value) {
        return addParam(key, value);
    }

    public ApiRequest addDataItem(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addData(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addArg(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addParameter(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addBoolParam(String key, boolean value) {
        return addParam(key, value);
    }

    public ApiRequest addBooleanParam(String key, boolean value) {
        return addParam(key, value);
    }

    public ApiRequest addOption(String key, boolean value) {
        return addParam(key, value);
    }

    /** A flag given by name alone is set. */
    public ApiRequest addFlag(String key) {
        return addParam(key, Boolean.TRUE);
    }

    public ApiRequest addFilter(String filter) {
        filters.add(filter);
        return this;
    }

    public ApiRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public String getStringParam(String key) {
        Object v = params.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public boolean getBooleanParam(String key) {
        Object v = params.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null && "true".equalsIgnoreCase(String.valueOf(v));
    }

    public long getLongParam(String key, long def) {
        Object v = params.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v != null) {
            try {
                return Long.parseLong(String.valueOf(v));
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public List<String> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    public String getRequestId() {
        return requestId;
    }

    public ApiRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ApiRequest setId(String id) {
        return setRequestId(id);
    }

    public String getBinderId() {
        return binderId;
    }

    public ApiRequest setBinderId(String binderId) {
        this.binderId = binderId;
        return this;
    }

    public ApiRequest setBoardId(String boardId) {
        return setBinderId(boardId);
    }

    public String getBoardId() {
        return binderId;
    }

    public String getObjectId() {
        return objectId != null ? objectId : binderId;
    }

    public ApiRequest setObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public String getItemId() {
        return itemId;
    }

    public ApiRequest setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public ApiRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getSessionToken() {
        return getSessionKey();
    }

    public void setSessionToken(String token) {
        setSessionKey(token);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public ApiRequest setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return this;
    }

    public String getTargetId() {
        return targetId;
    }

    public ApiRequest setTargetId(String targetId) {
        this.targetId = targetId;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public ApiRequest setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getResourceId() {
        return resourceId;
    }

    public ApiRequest setResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public String getScope() {
        return scope;
    }

    public ApiRequest setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public String getContext() {
        return context;
    }

    public ApiRequest setContext(String context) {
        this.context = context;
        return this;
    }

    public ApiRequest setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public ApiRequest setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
        return this;
    }

    public ApiRequest setBoardScoped(boolean boardScoped) {
        this.boardScoped = boardScoped;
        return this;
    }

    public ApiRequest setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    public ApiRequest setForce(boolean force) {
        return setForceUpdate(force);
    }

    public boolean hasCallback() {
        return hasCallback;
    }

    public ApiRequest setHasCallback(boolean hasCallback) {
        this.hasCallback = hasCallback;
        return this;
    }

    public boolean isAdmin() {
        return admin;
    }

    public ApiRequest setAdmin(boolean admin) {
        this.admin = admin;
        return this;
    }

    @Override
    public String toString() {
        return "ApiRequest{type=" + type + ", requestId=" + requestId + ", binderId=" + binderId
                + ", objectId=" + objectId + ", itemId=" + itemId + ", params=" + params + '}';
    }
}
