/*
 * Lets a TxnFolderVO travel inside an Android Parcel as an identity int followed by its item id
 * and object id. writeToParcel and CREATOR each start a new IdentityCollection and pass it to the
 * static write and read. Those two track the instances already handled, so an instance met a
 * second time is encoded as its key alone. read must take values in the same order that write
 * emits them.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class TxnFolderVO$$Parcelable implements Parcelable, ParcelWrapper<TxnFolderVO> {
    private TxnFolderVO vo;
    public static final Creator<TxnFolderVO$$Parcelable> CREATOR = new Creator<TxnFolderVO$$Parcelable>() {
        public TxnFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new TxnFolderVO$$Parcelable(TxnFolderVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public TxnFolderVO$$Parcelable[] newArray(int size) {
            return new TxnFolderVO$$Parcelable[size];
        }
    };

    public TxnFolderVO$$Parcelable(TxnFolderVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    /**
     * A vo already in identityMap costs one int, its existing key. Example: writing one instance
     * twice with the same map gives key, item id, object id, and then that key alone.
     */
    public static void write(TxnFolderVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static TxnFolderVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        TxnFolderVO txnFolderVO;
        if (identityMap.containsKey(id)) {
            // An id that is present and not reserved belongs to a finished instance, so that same
            // object is shared rather than copied.
            if (!identityMap.isReserved(id)) {
                return (TxnFolderVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            TxnFolderVO txnFolderVO2 = new TxnFolderVO();
            identityMap.put(reservedId, txnFolderVO2);
            txnFolderVO2.setItemId(parcel.readString());
            txnFolderVO2.setObjectId(parcel.readString());
            // Registering under the stream's id lets later back-references to that id return this
            // instance.
            identityMap.put(id, txnFolderVO2);
            txnFolderVO = txnFolderVO2;
        }
        return txnFolderVO;
    }

    public TxnFolderVO getParcel() {
        return this.vo;
    }
}
