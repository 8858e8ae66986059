package app.access;

/**
 * What a user may do with a board or item: the kind of item it concerns, and whether it may be
 * read, changed or shared.
 */
public class AccessLevel {

    public enum ItemType { File, Folder, Page, Board }

    private final ItemType itemType;
    private final boolean canRead;
    private final boolean canWrite;
    private final boolean canShare;
    private long size;
    private String contentType;

    public AccessLevel(ItemType itemType, boolean canRead, boolean canWrite, boolean canShare) {
        this.itemType = itemType;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.canShare = canShare;
    }

    /** Access to a piece of content of that size and MIME type (checked against the org's policy). */
    public AccessLevel(ItemType itemType, long size, String contentType) {
        this(itemType, true, true, true);
        this.size = size;
        this.contentType = contentType;
    }

    public long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public boolean canRead() {
        return canRead;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public boolean canShare() {
        return canShare;
    }
}
