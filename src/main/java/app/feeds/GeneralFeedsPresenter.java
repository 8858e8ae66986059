package app.feeds;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.flows.GeneralFeed;
import app.model.Feed;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * Loads the signed-in user's subscription channels (binders flagged is_subscription) and the posts
 * of each, and keeps the view up to date as channels and posts are added, changed or removed. The
 * view hears of channels first (they become tabs), then of the posts.
 */
public class GeneralFeedsPresenter {

    private final ApiClient client = ClientFactory.getApiClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Channels by board id, in the order the service lists them. */
    private final Map<String, UserBinder> channels = new LinkedHashMap<>();
    /** Open subscriptions: the user's binder list and each channel's posts. */
    private final List<String> subscriptionIds = new ArrayList<>();
    private final Map<String, String> feedSubscriptionByBoard = new LinkedHashMap<>();
    /** Posts the view has, as board id + "/" + feed id. */
    private final Set<String> shownPosts = new HashSet<>();

    private GeneralFeedsView view;
    private boolean loaded;

    public void start(Object arg) {
        // Nothing to prepare: the channels are read when a view attaches.
    }

    public void attachView(GeneralFeedsView view) {
        this.view = view;
        if (!loaded) {
            loaded = true;
            loadChannels();
        } else {
            // A re-created view gets what is known already.
            List<UserBinder> binders = new ArrayList<>(channels.values());
            view.onBindersLoaded(binders);
            view.onFeedsLoaded(readAllFeeds());
        }
    }

    public void unbind() {
        view = null;
    }

    public void release() {
        view = null;
        for (String id : subscriptionIds) {
            client.unsubscribe(id);
        }
        subscriptionIds.clear();
        feedSubscriptionByBoard.clear();
        shownPosts.clear();
        channels.clear();
        loaded = false;
    }

    private void loadChannels() {
        String userId = client.getUserId();
        ApiRequest request = new ApiRequest("RETRIEVE_TIMELINE_V1");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(userId);
        List<String> properties = new ArrayList<>();
        properties.add("is_subscription");
        request.addParam("properties", properties);
        subscriptionIds.add(request.getRequestId());
        client.subscribe(request.getRequestId(), new ApiClient.SubscribeCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                onChannelsLoaded(userId, response);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                onChannelsChanged(userId, response);
            }
        });
        client.subscribe(request);
    }

    private void onChannelsLoaded(String userId, ApiResponse response) {
        if (!response.isSuccess()) {
            return;
        }
        for (ResponseData entry : response.getData().getList("boards")) {
            UserBinder binder = channelOf(userId, entry);
            if (binder != null) {
                channels.put(binder.getBoardId(), binder);
            }
        }
        List<UserBinder> binders = new ArrayList<>(channels.values());
        List<GeneralFeed> feeds = new ArrayList<>();
        for (UserBinder binder : binders) {
            feeds.addAll(loadFeeds(binder));
        }
        onMain(() -> {
            if (view != null) {
                view.onBindersLoaded(binders);
                view.onFeedsLoaded(feeds);
            }
        });
    }

    private void onChannelsChanged(String userId, ApiResponse update) {
        if (!update.isSuccess()) {
            return;
        }
        List<UserBinder> added = new ArrayList<>();
        List<UserBinder> removed = new ArrayList<>();
        List<GeneralFeed> addedFeeds = new ArrayList<>();
        for (ResponseData change : update.getData().getList("boards")) {
            String operation = change.getString("operation");
            if ("DELETE".equals(operation)) {
                for (UserBinder binder : new ArrayList<>(channels.values())) {
                    if (TextUtils.equals(binder.getId(), change.getString("id"))) {
                        channels.remove(binder.getBoardId());
                        String sub = feedSubscriptionByBoard.remove(binder.getBoardId());
                        if (sub != null) {
                            client.unsubscribe(sub);
                            subscriptionIds.remove(sub);
                        }
                        removed.add(binder);
                    }
                }
            } else {
                UserBinder binder = channelOf(userId, change);
                if (binder != null && !channels.containsKey(binder.getBoardId())) {
                    channels.put(binder.getBoardId(), binder);
                    added.add(binder);
                    addedFeeds.addAll(loadFeeds(binder));
                }
            }
        }
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }
        onMain(() -> {
            if (view == null) {
                return;
            }
            if (!added.isEmpty()) {
                view.onBindersAdded(added);
                view.onFeedsAdded(addedFeeds);
            }
            if (!removed.isEmpty()) {
                view.onBindersRemoved(removed);
            }
        });
    }

    /** The user's binder entry as a channel, or null when it is not a subscription channel. */
    private UserBinder channelOf(String userId, ResponseData entry) {
        String userBoardId = entry.getString("id");
        if (TextUtils.isEmpty(userBoardId)) {
            return null;
        }
        UserBinder binder = new UserBinder(userId, userBoardId);
        return binder.isSubscription() && !TextUtils.isEmpty(binder.getBoardId()) ? binder : null;
    }

    /** Reads a channel's posts now and keeps listening for changes to them. */
    private List<GeneralFeed> loadFeeds(UserBinder channel) {
        String boardId = channel.getBoardId();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        request.addParam("property", "feeds");
        List<GeneralFeed> feeds = new ArrayList<>();
        subscriptionIds.add(request.getRequestId());
        feedSubscriptionByBoard.put(boardId, request.getRequestId());
        client.subscribe(request.getRequestId(), new ApiClient.SubscribeCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    for (ResponseData entry : response.getData().getList("feeds")) {
                        GeneralFeed feed = listedPostOf(channel, entry.getString("id"));
                        if (feed != null) {
                            feeds.add(feed);
                        }
                    }
                }
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                onFeedsChanged(channel, response);
            }
        });
        client.subscribe(request);
        return feeds;
    }

    private void onFeedsChanged(UserBinder channel, ApiResponse update) {
        if (!update.isSuccess()) {
            return;
        }
        List<GeneralFeed> added = new ArrayList<>();
        List<GeneralFeed> updated = new ArrayList<>();
        List<Feed> removed = new ArrayList<>();
        for (ResponseData change : update.getData().getList("feeds")) {
            String id = change.getString("id");
            String operation = change.getString("operation");
            String key = channel.getBoardId() + "/" + id;
            if ("DELETE".equals(operation)) {
                if (shownPosts.remove(key)) {
                    removed.add(Feed.create(id, channel.getBoardId()));
                }
                continue;
            }
            GeneralFeed feed = postOf(channel, id);
            if (feed == null) {
                continue;
            }
            // A feed item that was not a post before (its text came with a later change) is new.
            if (shownPosts.add(key)) {
                added.add(feed);
            } else {
                updated.add(feed);
            }
        }
        onMain(() -> {
            if (view == null) {
                return;
            }
            if (!added.isEmpty()) {
                view.onFeedsAdded(added);
            }
            if (!updated.isEmpty()) {
                view.onFeedsUpdated(updated);
            }
            if (!removed.isEmpty()) {
                view.onFeedsRemoved(removed);
            }
        });
    }

    /** A feed item of the channel as a post; activity without a title or text is not a post. */
    private GeneralFeed postOf(UserBinder channel, String feedId) {
        if (TextUtils.isEmpty(feedId)) {
            return null;
        }
        GeneralFeed feed = GeneralFeed.from(Feed.create(feedId, channel.getBoardId()), channel);
        if (TextUtils.isEmpty(feed.getTitle()) && TextUtils.isEmpty(feed.getSummary())
                && TextUtils.isEmpty(feed.getDescription())) {
            return null;
        }
        return feed;
    }

    /** A post read with the list: from now on its changes are updates. */
    private GeneralFeed listedPostOf(UserBinder channel, String feedId) {
        GeneralFeed feed = postOf(channel, feedId);
        if (feed != null) {
            shownPosts.add(channel.getBoardId() + "/" + feedId);
        }
        return feed;
    }

    private List<GeneralFeed> readAllFeeds() {
        List<GeneralFeed> feeds = new ArrayList<>();
        for (UserBinder channel : channels.values()) {
            ApiRequest request = new ApiRequest("RETRIEVE_LIST");
            request.setObjectId(channel.getBoardId());
            request.addParam("property", "feeds");
            client.send(request, (response, requestId) -> {
                if (response.isSuccess()) {
                    for (ResponseData entry : response.getData().getList("feeds")) {
                        GeneralFeed feed = postOf(channel, entry.getString("id"));
                        if (feed != null) {
                            feeds.add(feed);
                        }
                    }
                }
            });
        }
        return feeds;
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
