package com.belrazo.binder.ui.vo;

import app.model.BinderFlow;
import app.model.Flow;

import org.parceler.Parcel;

/** Carries a flow of a conversation between screens: its conversation (objectId) and its id (itemId). */
@Parcel
public class BinderFlowVO extends EntityVO {
    public static final String NAME = "BinderFlowVO";

    public BinderFlowVO() {
    }

    public BinderFlowVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

    public void copyFrom(Flow item) {
        setObjectId(item.getObjectId());
        setItemId(item.getId());
    }

    public static BinderFlowVO from(Flow item) {
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(item);
        return vo;
    }

    /** The flow as the details screens hold it. */
    public BinderFlow toBinderFlow() {
        return new BinderFlow(getObjectId(), getItemId());
    }
}
