package app.model;

public class Attachment extends Item {

    public Attachment() {
    }

    public Attachment(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getChildren() {
        return getString("children");
    }

    public String getFiles() {
        return getString("files");
    }

    public int getFolderType() {
        return getInt("folder_type");
    }

    public String getName() {
        return getString("name");
    }

    /** The folder that holds this one, or null for a folder at the top level. */
    public Attachment getParent() {
        String parentId = getString("parent_id");
        return parentId == null || parentId.isEmpty() ? null : new Attachment(getBinderId(), parentId);
    }

    public String getTitle() {
        return getString("title");
    }

    public int getType() {
        return getInt("type");
    }

    public boolean isEmpty() {
        return getBoolean("is_empty");
    }
}
