package app.model;

public class BinderObject extends Item {

    public BinderObject() {
    }

    public BinderObject(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getCreator() {
        return getString("creator");
    }

    public String getOwner() {
        return getString("owner");
    }

    public int getType() {
        return getInt("type");
    }

    public String getUserBinder() {
        return getString("user_binder");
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
