package model;

import app.model.BinderMember;
import app.model.Feed;

/**
 * One activity (comment, status change ...) of a flow or a flow step: a feed item of the object
 * it belongs to.
 */
public class FeedActivity extends Feed {
    public FeedActivity(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

    /** Whether the current user is this activity's actor. */
    public boolean isCreatedByMyself() {
        BinderMember actor = getActor2();
        return actor != null && actor.isMyself();
    }
}
