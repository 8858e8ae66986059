/*
 * Loads a group's sr_channels list through the app's ApiClient and turns each entry into a
 * Contact. It can also hold one live subscription that re-fetches the whole list on each change.
 * retrieveChannels2 sends RETRIEVE_LIST and hands the reply to handleChannelsResponse.
 * subscribeChannels sends the same request as a subscription and ignores its first reply. Each
 * update then calls retrieveChannels2 again, so the callback gets whole lists rather than changes.
 */
package app.meet;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.core.ClientFactory;
import app.model.Contact;
import app.api.ApiClient;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SrChannelLoader implements ChannelRetriever {

    public static final String TAG = "r5";

    /**
     * The one live subscription id, or null when none is registered.
     */
    private String subscriptionId;

    private ApiClient sdk;

    public SrChannelLoader() {
        sdk = ClientFactory.getApiClient();
    }

    /**
     * Each channel becomes a Contact whose object id is the current session's id from
     * SessionManager, not groupId, and whose item id is the channel id. For example, channels a
     * and b under session s give Contacts s/a and s/b. A missing data block gives an empty list on
     * success, and a null response calls nothing.
     */
    private void handleChannelsResponse(ApiResponse resp,
                                final ResultCallback<List<Contact>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = resp.getStatus();
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            List<Contact> result = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> channels = data.getList("sr_channels");
                if (channels != null && !channels.isEmpty()) {
                    for (ResponseData channel : channels) {
                        String chatId = channel.getString("id");
                        Contact item = new Contact();
                        item.setObjectId(SessionManager.getInstance().getId());
                        item.setItemId(chatId);

                        result.add(item);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            sdk.unregisterSubscription(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void retrieveChannels2(final String groupId,
                                 final ResultCallback<List<Contact>> callback) {
        // A null or empty groupId fails at once, synchronously, with 400, and nothing is sent.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError3(400, "invalid group object");
            }
            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.addArg("property", "sr_channels");

        Log.i(TAG, "retrieveChannels(), req={}", req);
        sdk.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String req2) {
                handleChannelsResponse(resp, callback);
            }
        });
    }

    public void subscribeChannels(final String groupId,
                                 final ResultCallback<List<Contact>> callback) {
        Log.i(TAG, "subscribe");

        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError3(400, "invalid group object");
            }
            return;
        }

        // Any earlier subscription is unregistered first, so the loader tracks a single
        // subscription.
        unsubscribe();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The handler is registered under the new id before the request carrying that id as its
        // request id is sent.
        sdk.registerSubscription(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onSubscribed(ApiResponse resp, String msg) {

            }

            // Re-fetch the channel list whenever the subscription reports a change
            @Override
            public void onUpdated(ApiResponse resp, String msg) {
                retrieveChannels2(groupId, callback);
            }
        });
        req.setRequestId(subscriptionId);
        req.setObjectId(groupId);
        req.addArg("property", "sr_channels");
        req.setSubscribe(true);

        Log.i(TAG, "subscribe(), req={}", req);
        sdk.sendSubscription(req);
    }

    public void close() {
        unsubscribe();
    }
}
