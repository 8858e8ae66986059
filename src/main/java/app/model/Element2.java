/*
 * Reads an element's stored properties and resolves related objects from them. The creator is kept
 * as a cached User, and getSignature builds a SignatureElement sharing this element's id and
 * session. A named resource's path is fetched by an asynchronous API request whose outcome reaches
 * a callback.
 */
package app.model;

import app.meet.ResultCallback;

import app.util.StringUtils;

import app.api.ApiClient;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.UUID;

public class Element2 extends Item {

    public Element2() {

    }

    public String getCurrentSignaturePage() {
        return getString("element_current_signature_page");
    }

    public String getSvgTag() {
        return super.getString("svg_tag");
    }

    public int getSvgTagType() {
        return (int) super.getLong("svg_tag_type");
    }

    public boolean isReadonly() {
        return getBoolean("readonly");
    }

    public void requestResourcePath(String key, ResultCallback<String> callback) {
        // An empty key returns at once without sending a request, so the callback is not called at
        // all in that case.
        if (StringUtils.isEmpty(key)) {
            return;
        }

        ApiRequest request = new ApiRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setId(id);
        request.setSessionKey(sessionKey);
        request.addParam("resource_name", key);
        apiClient.send(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // Stays null when the response has no data or no properties object, so
                    // onSuccess can receive null instead of an error.
                    String resourcePath = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        ResponseData object = data.getObject("properties");
                        if (object != null) {
                            resourcePath = object.getString("resource_path");
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(resourcePath);
                    }
                } else {
                    if (callback != null) {
                        // Any non-SUCCESS status goes to onError3 with the server's code and
                        // message; a null callback drops the result in both branches.
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    private User creatorCache;

    public User getCreator() {
        String creatorId = super.getString("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // The User is rebuilt only when the stored creator id differs from the cached one's
            // id, so repeated calls for the same id return the same instance.
            if (creatorCache == null || !StringUtils.equals(creatorCache.getId(), creatorId)) {
                creatorCache = new User(sessionKey, creatorId);
            }
        } else {
            // Clearing the cache on an empty id means the method returns null, and the next
            // non-empty id builds a fresh User.
            creatorCache = null;
        }
        return creatorCache;
    }

    public SignatureElement getSignature() {
        // A new SignatureElement on every call; only the id and session key are set on it here.
        SignatureElement signature = new SignatureElement();
        signature.setId(getId());
        signature.setSessionKey(getSessionKey());
        return signature;
    }

}
