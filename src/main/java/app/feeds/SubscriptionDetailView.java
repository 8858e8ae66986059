package app.feeds;

import java.util.List;

import app.flows.GeneralFeed;

/**
 * The detail page of one subscription post.
 */
public interface SubscriptionDetailView {
    void showIcon(String iconUrl);

    void showDate(long date);

    void showTitle(String title);

    void showSubtitle(String subtitle);

    void showDescription(String description);

    void showLabel(String label);

    void showDetailItems(List<GeneralFeed.DetailItem> items, String detailText);
}
