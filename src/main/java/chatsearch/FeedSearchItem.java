package chatsearch;

import app.meet.ItemService2;
import searchmodel.SearchItem;

/** A search hit that is a chat's feed (a message, a to-do ...). */
public class FeedSearchItem extends SearchItem {
    public FeedSearchItem(ItemService2.FeedItem item) {
        super(item);
    }

    public ItemService2.FeedItem getFeed() {
        return getItem();
    }
}
