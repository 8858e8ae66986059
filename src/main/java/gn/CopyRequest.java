package gn;

import app.access.AccessLevel;

/** One file of a copy between boards: its item type, the custom info that goes with it, and whether it is a copy. */
public class CopyRequest extends AccessLevel {
    private boolean copy;

    public CopyRequest() {
        super(ItemType.File, 0, null, null);
    }

    public void setType(ItemType type) {
        itemType = type;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    /** The request as it is handed on: a copy, so later changes to this one don't reach it. */
    public CopyRequest prepare() {
        CopyRequest r = new CopyRequest();
        r.itemType = itemType;
        r.customInfo = customInfo;
        r.copy = copy;
        return r;
    }
}
