package app.model;

public class CallLog extends Item {

    public CallLog() {
    }

    public CallLog(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
