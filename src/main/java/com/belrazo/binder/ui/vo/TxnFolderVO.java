/*
 * Converts between a TxnFolder and a parcelable value holding its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import app.model.Transaction;
import app.model.TxnFolder;

import org.parceler.Parcel;

@Parcel
public class TxnFolderVO extends EntityVO {

    public static final String NAME = "folder";

    public void copyFrom(TxnFolder mFolder) {
        setObjectId(mFolder.getObjectId());
        setItemId(mFolder.getId());
    }

    /**
     * Passes the object id first, then the item id.
     */
    public TxnFolder toTxnFolder() {
        return new TxnFolder(new Transaction(getObjectId(), getItemId()));

    }

}
