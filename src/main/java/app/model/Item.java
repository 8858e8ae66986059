package app.model;

import model.BinderItem;

public class Item extends BinderEntity implements BinderItem {

    public Item() {
    }

    /** The id of the board the item is on. */
    public String getRoom() {
        return getBinderId();
    }

    public Item(String objectId) {
        super(objectId, null);
    }

    public Item(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getDomain() {
        return getString("domain");
    }

    public String getRefId() {
        return getString("ref_id");
    }

    public void setName(String value) {
        put("name", value);
    }

    public void setSorting(boolean value) {
        put("is_sorting", value);
    }

    /** The board a search found this item in (the search result's board id). */
    public String getSearchObjectId() {
        return getBoardId();
    }

    /** Edited locally and not saved yet. */
    public boolean isModified() {
        return getBoolean("is_modified");
    }

    /** A mock object of a flow step not started yet. */
    public boolean isTemp() {
        return getBoolean("is_temp");
    }

    /** A signature file of a flow step not started yet (a mock object on the step's temporary board). */
    public boolean isMockSignature() {
        return this instanceof Document2 && isTemp();
    }

    /** The element's (or page's) own id within its conversation; the same as the item id. */
    public String getElementId() {
        return getItemId();
    }

    public void setElementId(String elementId) {
        setItemId(elementId);
    }

    /** Locked for changes (while someone is at work on it). */
    public boolean isLocked() {
        return getBoolean("is_locked");
    }
}
