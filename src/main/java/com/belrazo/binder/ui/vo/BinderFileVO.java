package com.belrazo.binder.ui.vo;

import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Page;
import app.model.Document2;
import app.model.SignatureFile;

import org.parceler.Parcel;

/** The parcelable handle of a BinderFile, SignatureFile, Page: its binder (objectId) and its id there (itemId). */
@Parcel
public class BinderFileVO extends EntityVO {
    public static final String NAME = "BinderFileVO";

    boolean signFile;

    public static BinderFileVO from(BinderEntity entity) {
        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        // a page's file is reached by its session key alone
        setObjectId(entity.getObjectId() != null ? entity.getObjectId() : entity.getSessionKey());
        setItemId(entity.getId());
    }

    public boolean isSignFile() {
        return signFile;
    }

    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }

    public BinderFile toBinderFile() {
        BinderFile entity = new BinderFile();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }

    public Document2 toSignatureFile() {
        Document2 entity = new Document2();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }

    public Page toBinderPage() {
        Page entity = new Page();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }
}
