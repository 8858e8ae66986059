package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.BinderUpdate;

/** The two ids of an org member, to pass between screens. */
@Parcel
public class BizGroupMemberVO extends EntityVO {
    public void copyFrom(BinderUpdate member) {
        setObjectId(member.getObjectId());
        setItemId(member.getItemId());
    }

    public BinderUpdate toBizGroupMember() {
        return new BinderUpdate(getObjectId(), getItemId());
    }
}
