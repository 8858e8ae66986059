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

    /** The folder this one is in, or null at the top level. */
    public Attachment getParent() {
        String id = getString("parent_id");
        if (id.isEmpty()) id = getString("parent");
        return id.isEmpty() ? null : new Attachment(binderId, id);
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
