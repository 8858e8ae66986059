package app.filelist;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Page;

/** One row of a file list: a folder, a file, a shared document or a page, and what the row shows of it. */
public class FileItem {
    private final Item item;

    public FileItem(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public Item getBaseObject() {
        return item;
    }

    public Item getFile() {
        return item;
    }

    public Attachment getAttachment() {
        return item instanceof Attachment ? (Attachment) item : null;
    }

    /** The page the row pictures: the page itself, or a file's first page. */
    public Page getPage() {
        if (item instanceof Page) return (Page) item;
        return item instanceof BinderFile ? ((BinderFile) item).getFirstPage() : null;
    }

    public boolean isFolder() {
        return item instanceof Attachment;
    }

    public boolean isDocument() {
        return item instanceof Document2;
    }

    public boolean isFile() {
        return !(item instanceof Page);
    }

    /** The row's kind for the holder (10 recording, 20 link, 30 photo): 0, as folders, files, documents and pages are none of these. */
    public int getItemType() {
        return 0;
    }

    public String getTitle() {
        if (item == null) return "";
        String shown = item instanceof BinderFile ? ((BinderFile) item).getDisplayFileName() : "";
        return shown.isEmpty() ? item.getString("name") : shown;
    }

    public boolean isLocked() {
        return item != null && item.getBoolean("is_locked");
    }

    public boolean isUnsupported() {
        return item instanceof BinderFile && ((BinderFile) item).getPageCount() == 0 && getPage() == null
                && item.getString("original").isEmpty();
    }

    public boolean isCheckable() {
        return !isLocked();
    }

    public boolean isDownloadable() {
        return !isFolder() && !isLocked();
    }

    /** A folder with something in it waiting for the user (a file to sign). */
    public boolean hasBadge() {
        return isFolder() && item.getInt("unread_count") > 0;
    }

    public long getCreatedTime() {
        return item == null ? 0 : item.getLong("created_time");
    }

    public long getTimestamp() {
        long updated = item == null ? 0 : item.getLong("updated_time");
        return updated > 0 ? updated : getCreatedTime();
    }
}
