package app.overview;

import app.meet.ItemService2;

/**
 * One row of an overview list: its view type (1 header, 3 message, 5 count text, 9 hint, 10
 * action item, 11 file), the feed item it shows (null for text rows), its text, and whether a
 * divider follows it.
 */
public class OverviewRow {
    private final int type;
    private final ItemService2.FeedItem feedItem;
    private final String text;
    private final boolean divider;

    public OverviewRow(int type, ItemService2.FeedItem feedItem, String text) {
        this(type, feedItem, text, false);
    }

    public OverviewRow(int type, ItemService2.FeedItem feedItem, String text, boolean divider) {
        this.type = type;
        this.feedItem = feedItem;
        this.text = text;
        this.divider = divider;
    }

    public int getType() {
        return type;
    }

    public ItemService2.FeedItem getFeedItem() {
        return feedItem;
    }

    public String getText() {
        return text;
    }
}
