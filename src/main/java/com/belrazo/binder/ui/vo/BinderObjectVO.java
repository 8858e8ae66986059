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
        Room entity = new Room();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }
}
