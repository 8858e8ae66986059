package app.model;

public class Flow extends Item {

    public Flow() {
    }

    public Flow(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getParentObjectId() {
        return getString("parent_object_id");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }
}
