package app.model;

import java.util.List;

/**
 * A folder of the file picker (SignFolder is one): the object and item it stands for, the items it
 * holds, and its title, parent, type and dates. Not the page annotation layer of the viewer, which
 * goes by the same name elsewhere.
 */
public abstract class AnnotationLayer {
    protected String objectId;
    protected String itemId;

    public abstract List<Item> getItems();

    public abstract String getTitle();

    public abstract AnnotationLayer getParent();

    public abstract long getSignedDate();

    public abstract int getType();

    public abstract long getCreatedTime();

    public abstract long getLastSignedDate();
}
