/*
 * Keeps one attached Item and chat listener, a single mention-list subscription, and two maps that
 * subclasses can reach. sendItem must come first, because getChats and deleteItem both read the
 * stored entity's object id. getChats opens the subscription and passes replies and pushes to the
 * two abstract hooks. deleteItem sends a one-off removal request. release empties the maps and
 * drops the subscription.
 */
package app.meet;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Feed;
import app.model.Item;
import app.util.StringUtils;
import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for managers that retrieve and remove mention feeds.
 */
public abstract class MentionFeedManager implements ChatRepository{
    private static final String LOG_TAG = "c";
    protected ApiClient client;
    /**
     * Id of the open mention subscription. Null or empty means there is none, which cancelRequest
     * checks before removing it.
     */
    private String requestId;
    protected ChatRepository.ChatListener listener;

    protected Item entity;

    protected Map<String, Feed> entities;
    protected Map<String, String> mentionValues;

    public MentionFeedManager() {
        client = ClientFactory.getClient();
        entities = new HashMap<>();
        mentionValues = new HashMap<>();
    }

    private void cancelRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            client.removeSubscription(requestId);
            requestId = null;
        }
    }

    @Override
    public void release() {
        if (entities != null) {
            entities.clear();
        }
        if (mentionValues != null) {
            mentionValues.clear();
        }
        cancelRequest();
    }

    @Override
    public <T extends Item> void sendItem(T entity, ChatListener listener) {
        // Only stores references; nothing is requested until getChats runs.
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void deleteItem(String mentionId, final ResultCallback<Void> callback) {
        // A null or empty id throws IllegalArgumentException before any request is built.
        if (TextUtils.isEmpty(mentionId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }

        ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        req.addParam("mention_board_id", mentionId);
        Log.i(LOG_TAG, "removeMention(), req={}", req);

        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse res, String context) {
                if (res.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void getChats(final ResultCallback<List<Feed>> callback, boolean getAll) {
        // Without an entity the call only logs and returns, and the callback is never invoked.
        if (this.entity == null) {
            Log.w(LOG_TAG,"subscribe(), no entity!");
            return;
        }

        cancelRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // Every first reply, whatever its status, goes to onRetrieveSuccess with the callback, and
        // every later push goes to onRetrieveFailure; subclasses must check the status themselves.
        client.addSubscription(requestId,new ApiClient.SubscribeCallback() {
            @Override
            public void onResponse(ApiResponse res, String context) {
                onRetrieveSuccess(res, callback);
            }

            @Override
            public void onUpdate(ApiResponse res, String context) {
                onRetrieveFailure(res);
            }
        });

        req.setRequestId(requestId);
        req.setObjectId(entity.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "mentionmes");
        // getAll is sent as an option, not as a parameter.
        req.addOption("is_initall_mentiones", getAll);

        Log.i(LOG_TAG, "retrieveMentionFeeds(), req={}", req);
        client.sendSubscribeRequest(req);
    }

    protected abstract void onRetrieveSuccess(ApiResponse response, ResultCallback<List<Feed>> callback);

    protected abstract void onRetrieveFailure(ApiResponse response);
}
