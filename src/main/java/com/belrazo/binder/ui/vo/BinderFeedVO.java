package com.belrazo.binder.ui.vo;

import app.model.Feed;

import org.parceler.Parcel;

/** Carries a feed (message) of a conversation between screens: its conversation (objectId) and its id (itemId). */
@Parcel
public class BinderFeedVO extends EntityVO {
    public static final String NAME = "BinderFeedVO";

    public BinderFeedVO() {
    }

    public BinderFeedVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

    public void copyFrom(Feed item) {
        setObjectId(item.getObjectId());
        setItemId(item.getId());
    }

    public static BinderFeedVO from(Feed item) {
        BinderFeedVO vo = new BinderFeedVO();
        vo.copyFrom(item);
        return vo;
    }

    /** The feed this refers to, as a model bound to its conversation and id. */
    public Feed toBinderFeed() {
        Feed item = new Feed();
        item.setObjectId(getObjectId());
        item.setId(getItemId());
        return item;
    }
}
