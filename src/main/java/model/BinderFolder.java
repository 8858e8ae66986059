package model;

import app.model.Attachment;

/** A folder of files inside a binder, addressed like any item by its binder and its id. */
public class BinderFolder extends Attachment {

    public BinderFolder() {
    }

    public BinderFolder(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
