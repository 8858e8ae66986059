package com.belrazo.binder.ui.vo;

import app.model.BinderEntity;
import app.model.SigningRequest;

import org.parceler.Parcel;

/** The parcelable handle of a SigningRequest: its binder (objectId) and its id there (itemId). */
@Parcel
public class BinderSigneeVO extends EntityVO {
    public static final String NAME = "BinderSigneeVO";

    public static BinderSigneeVO from(BinderEntity entity) {
        BinderSigneeVO vo = new BinderSigneeVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public SigningRequest toBinderSignee() {
        SigningRequest entity = new SigningRequest();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }
}
