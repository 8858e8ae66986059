package app.model;

/** A resource (file content) of a board that an action can be pointed at, by its item id. */
public class BinderResource extends Item {

    public BinderResource() {
    }

    public BinderResource(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
