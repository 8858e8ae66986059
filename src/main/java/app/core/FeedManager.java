package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data.CollectionChangeListener;
import app.meet.ResultCallback;
import app.model.Feed;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import core.EntityListener;

/**
 * Reads the activity (feeds) of the user's conversations through the core client: one
 * conversation's feeds, or those of all the conversations the user subscribes to.
 */
public class FeedManager {

    /** Told when feeds of a watched conversation are added, changed or removed. */
    public interface FeedListener {
        default void onFeedsAdded(List<Feed> feeds) {
        }

        default void onFeedsUpdated(List<Feed> feeds) {
        }

        default void onFeedsRemoved(List<Feed> feeds) {
        }

        default void onPendingFeeds(List<Feed> pendingFeeds) {
        }

        default void onFeedsReceived(List<Feed> receivedFeeds) {
            onFeedsAdded(receivedFeeds);
        }

        default void onFeedsSubscribed(List<Feed> subscribedFeeds) {
        }
    }

    private final List<EntityListener<UserBinder>> binderListeners = new CopyOnWriteArrayList<>();
    private final List<FeedListener> feedListeners = new CopyOnWriteArrayList<>();

    public void addBinderListener(EntityListener<UserBinder> l) {
        binderListeners.add(l);
    }

    public void removeBinderListener(EntityListener<UserBinder> l) {
        binderListeners.remove(l);
    }

    /** Told as the user's conversations are added and change. */
    public void addListener(CollectionChangeListener<UserBinder> l) {
        AppContext.getInstance().getBinderManager().addListener(l);
    }

    public void removeListener(CollectionChangeListener<UserBinder> l) {
        AppContext.getInstance().getBinderManager().removeListener(l);
    }

    /** Told of feeds as they are read (the dashboard's action items). */
    public void addMeetListener(FeedListener l) {
        addFeedListener(l);
    }

    public void removeMeetListener(FeedListener l) {
        removeFeedListener(l);
    }

    public void addFeedListener(FeedListener l) {
        feedListeners.add(l);
    }

    public void removeFeedListener(FeedListener l) {
        feedListeners.remove(l);
    }

    /** The feeds of the conversation, oldest first. */
    public void fetchFeeds(UserBinder binder, ResultCallback<List<Feed>> callback) {
        String boardId = binder.getBoardId();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        req.addParam("property", "feeds");
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            if (!resp.isSuccess()) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                return;
            }
            List<Feed> feeds = new ArrayList<>();
            for (ResponseData d : resp.getData().getList("feeds")) {
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(d.getString("id"));
                feeds.add(feed);
            }
            callback.onSuccess(feeds);
            for (FeedListener l : feedListeners) {
                l.onFeedsReceived(feeds);
            }
        });
    }

    /** The feeds of every conversation the user subscribes to, one conversation after another. */
    public void fetchSubscriptionFeeds(ResultCallback<List<Feed>> callback) {
        List<UserBinder> subscribed = new ArrayList<>();
        for (UserBinder b : AppContext.getInstance().getBinderManager().getBinders()) {
            if (b.isMeet()) subscribed.add(b);
        }
        collect(subscribed, 0, new ArrayList<>(), callback);
    }

    private void collect(List<UserBinder> binders, int index, List<Feed> out, ResultCallback<List<Feed>> callback) {
        if (index >= binders.size()) {
            callback.onSuccess(out);
            return;
        }
        fetchFeeds(binders.get(index), new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> result) {
                out.addAll(result);
                collect(binders, index + 1, out, callback);
            }

            @Override
            public void onError3(int code, String message) {
                callback.onError3(code, message);
            }
        });
    }
}
