package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import org.parceler.Parcel;

/**
 * The parcelable handle of a model object: the object it lives in (objectId, a binder or user)
 * and its id inside it (itemId). Subclasses convert to and from their model class.
 */
@Parcel
public class EntityVO {

    String itemId;
    String objectId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        EntityVO other = (EntityVO) o;
        return TextUtils.equals(itemId, other.itemId) && TextUtils.equals(objectId, other.objectId);
    }

    @Override
    public int hashCode() {
        return (itemId == null ? 0 : itemId.hashCode()) * 31 + (objectId == null ? 0 : objectId.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{objectId=" + objectId + ", itemId=" + itemId + '}';
    }
}
