package com.belrazo.binder.ui.vo;

import app.model.Room;

import app.model.BinderEntity;
import app.model.BinderObject;

import org.parceler.Parcel;

/** The parcelable handle of a BinderObject: its binder (objectId) and its id there (itemId). */
@Parcel
public class BinderObjectVO extends EntityVO {
    public static final String NAME = "BinderObjectVO";

    public static BinderObjectVO from(BinderEntity entity) {
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public Room toBinderObject() {
        // a board copied from itself (its own id as item id) is the board again, not an item of it
        Room entity = new Room(getObjectId());
        if (getItemId() != null && !getItemId().equals(getObjectId())) {
            entity.setItemId(getItemId());
        }
        return entity;
    }
}
