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

    public String getParent() {
        return getString("parent");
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
