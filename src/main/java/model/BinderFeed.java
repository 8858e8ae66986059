package model;

import app.model.Feed;

/** A conversation's feed entry as the page screens open it (a comment, a file posted ...). */
public class BinderFeed extends Feed {
    public BinderFeed() {
    }

    public BinderFeed(String binderId, String feedId) {
        setObjectId(binderId);
        setItemId(feedId);
    }
}
