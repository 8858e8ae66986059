/*
 * Loads, pages and tracks the feeds in which the user is mentioned. It uses the inherited entities
 * map (keyed by chat id joined to feed id) and mentionValues map (chat id to feed id) as a cache,
 * so each chat/feed pair maps to one reused Feed. Page requests go out through the inherited
 * client and come back to handlePagedResponse. onRetrieveSuccess turns a full mention list into
 * Feeds, and onRetrieveFailure turns pushed ADD, UPDATE and DELETE records into listener
 * notifications. clearUnread sends a USER_REMOVE_MENTIONMES request bounded by before_time.
 */
package app.meet;

import com.belrazo.util.Log;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.model.Feed;
import app.api.ApiClient;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * This class is to handle the mentioned feeds.
 */

public class MentionFeedManager2 extends MentionFeedManager{

    private static final String TAG = "p7";

    /**
     * Builds a one-entry map from the next page start to the page's Feeds. For example, data with
     * next_page_start 120 and mentions c1/f1 and c2/f2 gives {120: [Feed c1/f1, Feed c2/f2]}. With
     * no data block, the key stays -1 and the list is empty. A null response is only logged, and
     * the callback is never called.
     */
    private void handlePagedResponse(ApiResponse resp, final ResultCallback<HashMap<Long, List<Feed>>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = resp.getStatus();
        long pageStart = -1;
        Log.d(TAG, "handleMentionsResponse()");
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            List<Feed> feeds = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> mentions = data.getList("mentionmes");
                if (mentions != null && !mentions.isEmpty()) {
                    for (ResponseData mention : mentions) {
                        String chatId = mention.getString("id");
                        // The feed that mentions the user: the mention's own "last_feed".
                        String feedId = mention.getString("last_feed");
                        // The cache key is the two ids joined with nothing between them, so "c1" +
                        // "f9" gives "c1f9". A hit reuses the same Feed object, so callers see one
                        // instance per pair.
                        Feed feed = entities.get(chatId + feedId);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(chatId);
                            feed.setItemId(feedId);
                            entities.put(chatId + feedId, feed);
                            // mentionValues remembers which feed id this chat was cached under;
                            // the DELETE branch of onRetrieveFailure needs it to find the entry
                            // again.
                            mentionValues.put(chatId, feedId);
                        }
                        feeds.add(feed);
                    }
                }
                // Read only when data is present; otherwise pageStart keeps -1.
                pageStart = data.getLong("next_page_start");
            }
            HashMap<Long, List<Feed>> result = new HashMap<>();
            result.put(pageStart, feeds);

            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    @Override
    public void clearUnread(final long createdTime, final ResultCallback<Void> callback) {
        ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONMES");
        req.setRequestId(UUID.randomUUID().toString());
        // The request targets the inherited entity's id.
        req.setObjectId(entity.getId());
        // createdTime is sent as before_time. Success carries no payload, so onSuccess gets null.
        req.addArg("before_time", createdTime);

        Log.i(TAG, "removeAllMentions(), req={}", req);
        client.send(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse resp, String body) {
                ApiResponse.ResponseStatus status = resp.getStatus();
                if (status == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }

        });
    }

    @Override
    public void getChatsByRange(final ResultCallback<HashMap<Long, List<Feed>>> callback, long startDateTime, long pageSize) {
        // Without an entity nothing is sent, and the callback is never called.
        if (entity == null) {
            Log.w(TAG, "retrievePagedMentionFeeds(), no entity!");
            return;
        }
        ApiRequest req = new ApiRequest("GET_MENTIONMES_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getId());
        // -1 means no start point: the start argument is left out and only count goes with the
        // request. The key handed back by handlePagedResponse can be passed in here as
        // startDateTime.
        if (startDateTime != -1) {
            req.addArg("start", startDateTime);
        }
        req.addArg("count", pageSize);

        Log.i(TAG, "retrievePagedMentionFeeds(), req={}", req);
        client.send(req, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse resp, String req2) {
                Log.i(TAG, "retrievePagedMentionFeeds(), response={}", resp);

                handlePagedResponse(resp, callback);
            }

        });
    }

    @Override
    protected void onRetrieveSuccess(ApiResponse resp, final ResultCallback<List<Feed>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = resp.getStatus();
        Log.d(TAG, "handleMentionsResponse()");
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            List<Feed> feeds = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> mentions = data.getList("mentionmes");
                if (mentions != null && !mentions.isEmpty()) {
                    for (ResponseData mention : mentions) {
                        String name = mention.getString("id");
                        String feedId =  client.getObjectProperty(name, "",
                                "last_feed");
                        Feed feed = entities.get(name + feedId);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(name);
                            feed.setItemId(feedId);
                            entities.put(name + feedId, feed);
                            mentionValues.put(name, feedId);
                        }
                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    @Override
    protected void onRetrieveFailure(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = resp.getStatus();
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            List<Feed> addedFeeds = null;
            List<Feed> updatedFeeds = null;
            List<Feed> removedFeeds = null;
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> mentions = data.getList("mentionmes");
                if (mentions != null && !mentions.isEmpty()) {
                    for (ResponseData mention : mentions) {
                        String name = mention.getString("id");
                        // As in onRetrieveSuccess, the feed id is read from the client, not from
                        // the record.
                        String feedId = client.getObjectProperty(name,
                                "", "last_feed");
                        String operationStr = mention.getString("operation");
                        Feed feed;
                        // ADD and UPDATE cache the same way and differ only in which list, and so
                        // which listener method, the Feed goes to.
                        if ("ADD".equals(operationStr)) {
                            feed = entities.get(name + feedId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(name);
                                feed.setItemId(feedId);
                                entities.put(name + feedId, feed);
                                mentionValues.put(name, feedId);
                            }
                            if (addedFeeds == null) {
                                addedFeeds = new ArrayList<>();
                            }
                            addedFeeds.add(feed);
                        } else if ("UPDATE".equals(operationStr)) {
                            feed = entities.get(name + feedId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(name);
                                feed.setItemId(feedId);
                                entities.put(name + feedId, feed);
                                mentionValues.put(name, feedId);
                            }
                            if (updatedFeeds == null) {
                                updatedFeeds = new ArrayList<>();
                            }
                            updatedFeeds.add(feed);
                        } else if ("DELETE".equals(operationStr)) {
                            // The cached entry is keyed by the feed id that was stored for this mention
                            String removedFeedId = mentionValues.remove(name);
                            // If no feed id was stored for this chat, the DELETE is dropped and
                            // never reported to the listener.
                            if (!StringUtils.isEmpty(removedFeedId)) {
                                // When the cached Feed is found, removing it from both maps keeps
                                // them in step, so a later ADD for the chat builds a new Feed.
                                feed = entities.remove(name + removedFeedId);
                                if (feed == null) {
                                    feed = new Feed();
                                    feed.setObjectId(name);
                                    feed.setItemId(feedId);
                                    entities.put(name + feedId, feed);
                                    mentionValues.put(name, feedId);
                                }
                                if (removedFeeds == null) {
                                    removedFeeds = new ArrayList<>();
                                }
                                removedFeeds.add(feed);
                            }
                        }
                    }
                }
            }

            // Listeners are called in the fixed order added, updated, removed, and only for
            // non-empty lists. With no listener, the cache is still updated.
            if (listener != null) {
                if (addedFeeds != null && !addedFeeds.isEmpty()) {
                    listener.onFeedsAdded(addedFeeds);
                }
                if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                    listener.onFeedsUpdated(updatedFeeds);
                }
                if (removedFeeds != null && !removedFeeds.isEmpty()) {
                    listener.onFeedsRemoved(removedFeeds);
                }
            }
        }
    }
}
