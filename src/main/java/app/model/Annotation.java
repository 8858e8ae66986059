package app.model;

public class Annotation extends Item {

    public Annotation() {
    }

    public Annotation(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
