package com.belrazo.binder.ui.vo;

import app.model.BinderEntity;
import app.model.BinderTransaction;

import org.parceler.Parcel;

/** The parcelable handle of a BinderTransaction: its binder (objectId) and its id there (itemId). */
@Parcel
public class BinderTransactionVO extends EntityVO {
    public static final String NAME = "BinderTransactionVO";

    public static BinderTransactionVO from(BinderEntity entity) {
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public BinderTransaction toBinderTransaction() {
        BinderTransaction entity = new BinderTransaction();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }
}
