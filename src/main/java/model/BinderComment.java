package model;

import app.model.BinderEntity;

/** A comment in a binder's chat, addressed by binder id and comment item id. */
public class BinderComment extends BinderEntity {

    public BinderComment(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
