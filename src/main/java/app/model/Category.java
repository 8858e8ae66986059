package app.model;

public class Category extends Item {

    public Category() {
    }

    public Category(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
