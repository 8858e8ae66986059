package searchmodel;

import app.meet.ItemService2;

/** One hit of a search: the feed item found. */
public class SearchItem {
    private final ItemService2.FeedItem item;

    public SearchItem(ItemService2.FeedItem item) {
        this.item = item;
    }

    public ItemService2.FeedItem getItem() {
        return item;
    }
}
