package app.prefetch;

import app.core.AppContext;
import app.core.FeedManager;
import app.meet.ResultCallback;
import app.model.Feed;
import app.model.UserBinder;

import java.util.List;

/**
 * Reads ahead what the user is likely to open next: the feeds of the conversations with unread
 * feeds. Their feed listeners hear of them as they arrive.
 */
public final class Prefetcher {
    private Prefetcher() {
    }

    public static void prefetch() {
        FeedManager feeds = AppContext.getInstance().getFeedManager();
        if (feeds == null) {
            return;
        }
        for (UserBinder binder : AppContext.getInstance().getBinderCollection().getBinders()) {
            if (binder.getFeedUnreadCount() > 0) {
                feeds.fetchFeeds(binder, new ResultCallback<List<Feed>>() {
                    @Override
                    public void onSuccess(List<Feed> result) {
                        // FeedManager has handed them to its feed listeners already.
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        // Nothing read ahead: the conversation reads its feeds when opened.
                    }
                });
            }
        }
    }
}
