package com.belrazo.binder.ui.vo;

import app.model.BinderEntity;
import app.model.BinderMember;

import org.parceler.Parcel;

/** The parcelable handle of a BinderMember: its binder (objectId) and its id there (itemId). */
@Parcel
public class BinderMemberVO extends EntityVO {
    public static final String NAME = "BinderMemberVO";

    public static BinderMemberVO from(BinderEntity entity) {
        BinderMemberVO vo = new BinderMemberVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public BinderMember toBinderMember() {
        BinderMember entity = new BinderMember();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }
}
