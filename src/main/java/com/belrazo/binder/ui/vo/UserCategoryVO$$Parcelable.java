/*
 * Wraps a UserCategoryVO so it can be placed in an Android Parcel. The encoding is an identity
 * key, then the item id string, then the object id string. write and read share an
 * IdentityCollection to recognise an instance they have seen before. In that case only its key
 * goes into the stream, and read hands back the object it already built. The two methods must
 * agree on field order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserCategoryVO$$Parcelable implements Parcelable, ParcelWrapper<UserCategoryVO> {
    private UserCategoryVO vo;
    public static final Creator<UserCategoryVO$$Parcelable> CREATOR = new Creator<UserCategoryVO$$Parcelable>() {
        public UserCategoryVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserCategoryVO$$Parcelable(UserCategoryVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public UserCategoryVO$$Parcelable[] newArray(int size) {
            return new UserCategoryVO$$Parcelable[size];
        }
    };

    public UserCategoryVO$$Parcelable(UserCategoryVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each top-level write gets its own IdentityCollection, so keys start fresh for every parcel.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(UserCategoryVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        // put registers vo and returns its new key. The key precedes the two strings, so read
        // knows a full record follows.
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static UserCategoryVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        UserCategoryVO userCategoryVO;
        if (identityMap.containsKey(id)) {
            if (!identityMap.isReserved(id)) {
                return (UserCategoryVO) identityMap.get(id);
            }
            // Reaching a reserved id means the stream points back into an instance that is not yet
            // finished, which cannot be resolved.
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            UserCategoryVO vO = new UserCategoryVO();
            identityMap.put(reservedId, vO);
            vO.setItemId(parcel.readString());
            vO.setObjectId(parcel.readString());
            identityMap.put(id, vO);
            userCategoryVO = vO;
        }
        return userCategoryVO;
    }

    public UserCategoryVO getParcel() {
        return this.vo;
    }
}
