package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import model.BizGroupMember;

/** The two ids of an org member, to pass between screens. */
@Parcel
public class BizGroupMemberVO extends EntityVO {
    public void copyFrom(BizGroupMember member) {
        setObjectId(member.getObjectId());
        setItemId(member.getItemId());
    }

    public BizGroupMember toBizGroupMember() {
        return new BizGroupMember(getObjectId(), getItemId());
    }
}
