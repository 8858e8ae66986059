package app.model;

public class BinderObject extends Item {

    public BinderObject() {
    }

    public BinderObject(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public User getCreator() {
        String id = getString("creator");
        return id == null || id.isEmpty() ? null : new User(getObjectId(), id);
    }

    public User getOwner() {
        String id = getString("owner");
        return id == null || id.isEmpty() ? null : new User(getObjectId(), id);
    }

    public int getType() {
        return getInt("type");
    }

    public UserBinder getUserBinder() {
        return new UserBinder(getObjectId(), getString("user_binder"));
    }

    public String getWorkflow() {
        return getString("workflow");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return getBoolean("is_original_file_deleted");
    }

    public boolean isWorkflow() {
        return getBoolean("is_workflow");
    }
}
