/*
 * Implements FlowService over the shared ApiClient. attach stores the Flow and listeners.
 * subscribe opens a board-flow subscription whose pushes become FlowEventListener calls.
 * subscribeActivities opens a RETRIEVE_LIST subscription: its first reply goes to the callback,
 * and later pushes become added, updated or deleted lists for the ActivityListener. Each
 * subscription is tracked by a random request id, and restarting one first removes the previous
 * one. One Feed cache keyed by activity id is shared by both activity handlers, so replies and
 * pushes hand out the same instance for an id.
 */
package app.meet;

import com.belrazo.util.Log;

import app.model.Feed;
import app.model.Flow;
import app.model.Room;
import app.util.StringUtils;
import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FlowServiceImpl implements FlowService {
    private static final String LOG_TAG = "f0";
    private final ApiClient client;

    /**
     * Id of the live flow subscription, or null once removed; unsubscribeFlow checks it to decide
     * whether there is anything to undo.
     */
    private String flowRequestId;
    private String activitiesRequestId;
    private Flow flow;
    private FlowEventListener flowEventListener;
    private ActivityListener activityListener;

    private Room room;

    /**
     * Cache of Feed by activity id. Entries are added by replies and ADD pushes and removed only
     * by DELETE pushes; clear leaves the cache intact.
     */
    private Map<String, Feed> feeds;

    public FlowServiceImpl() {
        client = ClientFactory.getClient();
        feeds = new HashMap<>();
    }

    /**
     * 处理获取历史 activities 请求回应
     */
    private void handleActivitiesResponse(ApiResponse ar, ResultCallback<List<Feed>> callback) {
        // A missing response is only logged; the callback is not called, so a caller waiting on it
        // gets neither success nor error.
        if (ar == null) {
            Log.w(LOG_TAG, "no response");
            return;
        }

        if (ar.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Feed> activities = new ArrayList<>();

            ResponseData data = ar.getContent();
            // Missing content or a missing activities list still counts as success and yields an
            // empty list.
            if (data != null) {
                List<ResponseData> data0 = data.getList("activities");
                if (data0 != null) {
                    for (ResponseData m : data0) {
                        String id = m.getString("id");
                        Feed feed = feeds.get(id);
                        // A new Feed is built only for an unseen id and takes the flow's object
                        // id, so attach must have run first; a known id returns the cached
                        // instance.
                        if (feed == null) {
                            feed = new Feed();
                            feed.setId(id);
                            feed.setObjectId(flow.getObjectId());
                            feeds.put(id, feed);
                        }

                        activities.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(activities);
            }
        } else {
            if (callback != null) {
                callback.onError(ar.getErrorCode(), ar.getErrorMessage());
            }
        }
    }

    /**
     * 处理 Flow在{@link #subscribeActivities(ResultCallback)}后推送上来的 activities 变化
     */
    private void handleActivitiesUpdate(ApiResponse ar) {
        if (ar == null) {
            Log.w(LOG_TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        // Pushes whose status is not SUCCESS are dropped with no log and no listener call.
        if (ar.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Feed> added = new ArrayList<>();
            List<Feed> updated = new ArrayList<>();
            List<Feed> deleted = new ArrayList<>();

            ResponseData data = ar.getContent();
            if (data != null) {
                List<ResponseData> data0 = data.getList("activities");
                if (data0 != null) {
                    for (ResponseData m : data0) {
                        String id = m.getString("id");
                        String operation = m.getString("operation");

                        // ADD reuses a cached Feed when the id is already known, as
                        // handleActivitiesResponse does.
                        if ("ADD".equals(operation)) {
                            Feed feed = feeds.get(id);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setId(id);
                                feed.setObjectId(flow.getObjectId());
                                feeds.put(id, feed);
                            }

                            added.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE reports only ids already in the cache; an unknown id is
                            // skipped.
                            Feed feed = feeds.get(id);
                            if (feed != null) {
                                updated.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the Feed from the cache and reports it only if it was
                            // there. Example: a push with ADD a, UPDATE x for an unknown x, and
                            // DELETE c for a cached c ends with onActivitiesAdded([a]),
                            // onActivitiesDeleted([c]) and no update call.
                            Feed feed = feeds.remove(id);
                            if (feed != null) {
                                deleted.add(feed);
                            }
                        }
                    }
                }
            }

            // Listener calls come in a fixed order, added then updated then deleted, and an empty
            // list is never passed. Other operation names are ignored.
            if (activityListener != null) {
                if (!added.isEmpty()) {
                    activityListener.onActivitiesAdded(added);
                }
                if (!updated.isEmpty()) {
                    activityListener.onActivitiesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    activityListener.onActivitiesDeleted(deleted);
                }
            }
        }
    }

    /**
     * 处理Flow 事件推送
     */
    private void handleFlowEvents(ApiResponse ar) {
        if (ar.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = ar.getContent();
            // Without content or an event key the push is ignored. Events in the list are handled
            // in order, and a name not matched below is skipped.
            if (data == null || !data.has("event")) {
                return;
            }

            List<ResponseData> data0 = data.getList("event");
            if (data0 != null) {
                for (ResponseData m : data0) {
                    String name = m.getString("name");

                    if ("FLOW_UPDATED".equals(name)) {
                        if (flowEventListener != null) {
                            flowEventListener.onFlowUpdated();
                        }
                    } else if ("FLOW_DELETED".equals(name)) {
                        if (flowEventListener != null) {
                            flowEventListener.onFlowDeleted();
                        }
                    } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                        if (flowEventListener != null) {
                            flowEventListener.onFlowUpdated();
                        }
                    } else if ("FLOW_TODO_UPDATED".equals(name)) {
                        if (flowEventListener != null) {
                            flowEventListener.onTodoUpdated();
                        }
                    }
                }
            }
        }
    }

    /**
     * 取消 activities 订阅
     */
    private void unsubscribeActivities() {
        // The emptiness check makes repeated calls harmless: after the first call the id is null
        // and nothing is done.
        if (StringUtils.isNotEmpty(activitiesRequestId)) {
            client.removeSubscription(activitiesRequestId);
            activitiesRequestId = null;
        }
    }

    /**
     * 取消 Flow 订阅
     */
    private void unsubscribeFlow() {
        if (StringUtils.isNotEmpty(flowRequestId)) {
            // The server is told to unsubscribe, using a fresh request id and no response
            // callback, and only then is the local subscription removed. The object id is read
            // from the current flow, so clear must run before attach switches to another flow.
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_FLOW");
            req.setObjectId(flow.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());
            client.sendRequest(req, null);

            client.removeSubscription(flowRequestId);
            flowRequestId = null;
        }
    }

    @Override
    public void clear() {
        unsubscribeFlow();
        unsubscribeActivities();
    }

    @Override
    public void setBookmarked(boolean bookmarked, final ResultCallback<Void> callback) {
        Log.i(LOG_TAG, "setBookmarked: bookmarked={}", bookmarked);

        ApiRequest req = new ApiRequest("FLOW_BOOKMARK");
        // Each bookmark call gets its own random request id. The item and object ids come from the
        // attached flow, so attach must have run first.
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addBooleanParam("is_bookmarked", bookmarked);
        Log.i(LOG_TAG, "setBookmarked: req={}", req);
        client.executeRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse ar, String context) {
                if (ar.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(ar.getErrorCode(), ar.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void attach(Flow flow, FlowEventListener listener, ActivityListener activityListener) {
        // Only stores the flow, the listeners and a Room built from the flow's parent object id.
        // Nothing is sent, and existing subscriptions are left as they are.
        this.flow = flow;
        room = new Room();
        room.setObjectId( this.flow.getParentObjectId());
        flowEventListener = listener;
        this.activityListener = activityListener;
    }

    @Override
    public void subscribe(final ResultCallback<Void> callback) {
        // Any earlier flow subscription is undone first, so at most one is tracked at a time.
        unsubscribeFlow();

        flowRequestId = UUID.randomUUID().toString();
        // The callback is registered under flowRequestId before the request carrying that id is
        // sent. onResponse answers this call, and onUpdate passes later pushes to
        // handleFlowEvents.
        client.addSubscription(flowRequestId,new ApiClient.SubscribeCallback() {

            @Override
            public void onResponse(ApiResponse ar, String context) {
                if (ar.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(ar.getErrorCode(), ar.getErrorMessage());
                    }
                }
            }

            @Override
            public void onUpdate(ApiResponse ar, String context) {
                handleFlowEvents(ar);
            }
            }
        );

        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_FLOW");
        req.setRequestId(flowRequestId);
        req.setSubscribe(true);
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        Log.i(LOG_TAG, "subscribe(), request={}", req);
        client.sendSubscribeRequest(req);
    }

    @Override
    public void subscribeActivities(final ResultCallback<List<Feed>> callback) {
        Log.i(LOG_TAG, "subscribeActivities");

        // The old activities subscription is removed from the client only; unlike the flow
        // subscription, no unsubscribe request is sent.
        unsubscribeActivities();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        // The id is created before registering and reused as the request id. This ties the first
        // reply to handleActivitiesResponse and later pushes to handleActivitiesUpdate.
        activitiesRequestId = UUID.randomUUID().toString();

        client.addSubscription(activitiesRequestId,new ApiClient.SubscribeCallback() {
            @Override
            public void onResponse(ApiResponse ar, String context) {
                handleActivitiesResponse(ar, callback);
            }

            @Override
            public void onUpdate(ApiResponse ar, String context) {
                handleActivitiesUpdate(ar);
            }
        });

        req.setRequestId(activitiesRequestId);
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "activities");
        Log.i(LOG_TAG, "subscribeActivities(), req={}", req);
        client.sendSubscribeRequest(req);
    }
}
