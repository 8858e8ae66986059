package model;

import app.model.BinderEntity;

/** One page of a binder file, addressed by binder id and page item id. */
public class BinderPage extends BinderEntity {

    public BinderPage() {
        super();
    }

    public BinderPage(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
