package app.feeds;

import android.text.TextUtils;

import app.flows.GeneralFeed;

/**
 * Puts one subscription post on its detail page: start takes the post, attachView shows it.
 */
public class SubscriptionDetailPresenter {

    private GeneralFeed feed;
    private SubscriptionDetailView view;

    public void start(GeneralFeed feed) {
        this.feed = feed;
    }

    public void attachView(SubscriptionDetailView view) {
        this.view = view;
        if (feed == null) {
            return;
        }
        view.showIcon(feed.getIconUrl());
        view.showDate(feed.getTimestamp());
        view.showTitle(feed.getTitle());
        view.showSubtitle(feed.getSubtitle());
        // a post without a description is told by its summary
        view.showDescription(TextUtils.isEmpty(feed.getDescription()) ? feed.getSummary() : feed.getDescription());
        view.showLabel(feed.getLabel());
        view.showDetailItems(feed.getDetailItems(), feed.getDetailText());
    }

    public void unbind() {
        view = null;
    }

    public void release() {
        view = null;
        feed = null;
    }
}
