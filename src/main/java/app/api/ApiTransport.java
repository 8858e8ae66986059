package app.api;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * What the core client talks to: the service's server. It answers requests for a signed-in user,
 * reads stored properties, and pushes changes to the subscriptions a client holds.
 */
public interface ApiTransport {

    /** Receives the updates pushed for subscriptions. */
    interface PushListener {
        void onPush(String subscriptionId, ApiResponse update);
    }

    /**
     * Answers one request. userId is the signed-in user of the client ("" before sign-in); a
     * request with setSubscribe(true) also opens a subscription under its request id.
     */
    ApiResponse execute(String userId, ApiRequest request, PushListener listener);

    /** Closes a subscription opened by execute. */
    void cancelSubscription(String subscriptionId);

    /**
     * One stored value: a property of an object (itemId empty) or of an item inside it; null when
     * there is none.
     */
    Object readProperty(String objectId, String itemId, String key);
}
