/*
 * Carries a UserBinderVO through an Android Parcel as an int identity, then its item id and object
 * id strings. The Parcelable entry points, writeToParcel and CREATOR, each open an
 * IdentityCollection and delegate to the static write and read. Callers that already hold a
 * collection can use write and read directly. read has to consume the identity, item id and object
 * id in the order write produced them.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserBinderVO$$Parcelable implements Parcelable, ParcelWrapper<UserBinderVO> {
    private UserBinderVO vo;
    public static final Creator<UserBinderVO$$Parcelable> CREATOR = new Creator<UserBinderVO$$Parcelable>() {
        // The IdentityCollection made here lives for this one parcel read only, so instances are
        // matched only within that parcel.
        public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserBinderVO$$Parcelable(UserBinderVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public UserBinderVO$$Parcelable[] newArray(int size) {
            return new UserBinderVO$$Parcelable[size];
        }
    };

    public UserBinderVO$$Parcelable(UserBinderVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(UserBinderVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an instance not yet written. In that case put assigns the key that
        // is written before the item id and object id.
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static UserBinderVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        UserBinderVO userBinderVO;
        if (identityMap.containsKey(id)) {
            // A present, unreserved id refers to an instance already completed in this read, and
            // that instance is returned as is.
            if (!identityMap.isReserved(id)) {
                return (UserBinderVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            UserBinderVO vO = new UserBinderVO();
            identityMap.put(reservedId, vO);
            vO.setItemId(parcel.readString());
            vO.setObjectId(parcel.readString());
            identityMap.put(id, vO);
            userBinderVO = vO;
        }
        return userBinderVO;
    }

    public UserBinderVO getParcel() {
        return this.vo;
    }
}
