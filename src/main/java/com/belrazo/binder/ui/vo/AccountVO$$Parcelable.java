package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel layout is the identity int, then itemId, then objectId. A repeated instance is written as
 * its identity int only.
 */
public class AccountVO$$Parcelable implements Parcelable, ParcelWrapper<AccountVO> {
    private AccountVO vo;
    public static final Creator<AccountVO$$Parcelable> CREATOR = new Creator<AccountVO$$Parcelable>() {
        public AccountVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new identity collection per top-level read, so sharing holds only within one
            // parcel.
            return new AccountVO$$Parcelable(AccountVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public AccountVO$$Parcelable[] newArray(int size) {
            return new AccountVO$$Parcelable[size];
        }
    };

    public AccountVO$$Parcelable(AccountVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(AccountVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means not yet written in this pass. A vo seen before is written only as its identity,
        // so repeats and cycles are not expanded.
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        // The string order must match read(): itemId, objectId, domain.
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
        parcel.writeString(vo.getDomain());
    }

    public static AccountVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        AccountVO accountVO;
        if (identityMap.containsKey(id)) {
            // Reserved means still being built, so reaching the id again is a loop.
            if (!identityMap.isReserved(id)) {
                return (AccountVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            AccountVO vO = new AccountVO();
            identityMap.put(reservedId, vO);
            vO.setItemId(parcel.readString());
            vO.setObjectId(parcel.readString());
            vO.setDomain(parcel.readString());
            // Registered under the written id so later references in this parcel resolve to it.
            identityMap.put(id, vO);
            accountVO = vO;
        }
        return accountVO;
    }

    public AccountVO getParcel() {
        return this.vo;
    }
}
