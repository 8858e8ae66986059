package app.model;

public class Flow extends TodoListItem {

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

    private UserBinder item;

    /** The meet (or other binder) this flow was loaded for. */
    public UserBinder getItem() {
        return item;
    }

    public void setItem(UserBinder item) {
        this.item = item;
    }
}
