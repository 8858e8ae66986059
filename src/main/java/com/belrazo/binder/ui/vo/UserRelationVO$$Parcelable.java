/*
 * Makes a UserRelationVO storable in an Android Parcel as an int identity plus its item id and
 * object id. writeToParcel and CREATOR wrap the static write and read, each with a fresh
 * IdentityCollection. Within one such pass, a repeated instance is written as its earlier key
 * only, and read resolves that key back to the same object. Any change to the fields written must
 * be mirrored in read, in the same order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserRelationVO$$Parcelable implements Parcelable, ParcelWrapper<UserRelationVO> {
    private UserRelationVO vo;
    public static final Creator<UserRelationVO$$Parcelable> CREATOR = new Creator<UserRelationVO$$Parcelable>() {
        public UserRelationVO$$Parcelable createFromParcel(Parcel parcel) {
            // Identity matching spans only this one parcel, because the collection is created
            // here.
            return new UserRelationVO$$Parcelable(UserRelationVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public UserRelationVO$$Parcelable[] newArray(int size) {
            return new UserRelationVO$$Parcelable[size];
        }
    };

    public UserRelationVO$$Parcelable(UserRelationVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(UserRelationVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(vo);
        // A key other than -1 means vo was written already in this pass, so one int stands in for
        // the whole record.
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static UserRelationVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        UserRelationVO userRelationVO;
        if (identityMap.containsKey(id)) {
            if (!identityMap.isReserved(id)) {
                // A present id that is not reserved maps to a completed instance, which is
                // returned without reading any strings.
                return (UserRelationVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            UserRelationVO vO = new UserRelationVO();
            // Holding the reserved slot while the strings are read keeps the half-built instance
            // marked as unfinished.
            identityMap.put(reservedId, vO);
            vO.setItemId(parcel.readString());
            vO.setObjectId(parcel.readString());
            identityMap.put(id, vO);
            userRelationVO = vO;
        }
        return userRelationVO;
    }

    public UserRelationVO getParcel() {
        return this.vo;
    }
}
