package com.belrazo.binder.ui.vo;

import app.model.BinderEntity;

import model.BinderFolder;

import org.parceler.Parcel;

/** The parcelable handle of a BinderFolder: its binder (objectId) and its id there (itemId). */
@Parcel
public class BinderFolderVO extends EntityVO {
    public static final String NAME = "BinderFolderVO";

    public static BinderFolderVO from(BinderEntity entity) {
        BinderFolderVO vo = new BinderFolderVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public BinderFolder toBinderFolder() {
        BinderFolder folder = new BinderFolder();
        folder.setObjectId(getObjectId());
        folder.setItemId(getItemId());
        return folder;
    }
}
