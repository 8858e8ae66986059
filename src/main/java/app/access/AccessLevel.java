package app.access;

/**
 * What a user may do with a board or item: the kind of item it concerns, and whether it may be
 * read, changed or shared.
 */
public class AccessLevel {

    public enum ItemType { File, Folder, Page, Board }

    protected ItemType itemType;
    private final boolean canRead;
    private final boolean canWrite;
    private final boolean canShare;
    /** For a file going in: its size, content type and the custom info sent with it. */
    private long size;
    private String contentType;
    protected String customInfo;

    public AccessLevel(ItemType itemType, long size, String contentType, String customInfo) {
        this(itemType, true, true, true);
        this.size = size;
        this.contentType = contentType;
        this.customInfo = customInfo;
    }

    public AccessLevel(ItemType itemType, boolean canRead, boolean canWrite, boolean canShare) {
        this.itemType = itemType;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.canShare = canShare;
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

    public long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCustomInfo() {
        return customInfo;
    }
}
