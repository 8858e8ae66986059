package app.feeds;

import java.util.Collection;
import java.util.List;

import app.flows.GeneralFeed;
import app.model.Feed;
import app.model.UserBinder;

/**
 * The subscriptions list: one tab per subscription channel and the posts of all of them.
 */
public interface GeneralFeedsView {
    void onFeedsLoaded(List<GeneralFeed> feeds);

    void onFeedsAdded(List<GeneralFeed> feedsAdded);

    void onFeedsUpdated(List<GeneralFeed> feedsUpdated);

    void onFeedsRemoved(List<Feed> feedsRemoved);

    void onBindersLoaded(List<UserBinder> binders);

    void onBindersAdded(Collection<UserBinder> bindersAdded);

    void onBindersRemoved(Collection<UserBinder> bindersRemoved);
}
