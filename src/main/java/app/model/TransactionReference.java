package app.model;

public class TransactionReference extends Item {

    public TransactionReference() {
    }

    public TransactionReference(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
