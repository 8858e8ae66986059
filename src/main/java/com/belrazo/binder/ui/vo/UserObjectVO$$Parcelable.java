/*
 * Moves a UserObjectVO through an Android Parcel, writing an identity key followed by the item id
 * and the object id. The Parcelable methods create an IdentityCollection per call and route
 * through the static write and read. Those two use the collection to write an instance already
 * seen as its key only, and to return the already built object when that key is read back.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserObjectVO$$Parcelable implements Parcelable, ParcelWrapper<UserObjectVO> {
    private UserObjectVO vo;
    public static final Creator<UserObjectVO$$Parcelable> CREATOR = new Creator<UserObjectVO$$Parcelable>() {
        public UserObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new IdentityCollection per read, so keys from an earlier parcel are never matched.
            return new UserObjectVO$$Parcelable(UserObjectVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public UserObjectVO$$Parcelable[] newArray(int size) {
            return new UserObjectVO$$Parcelable[size];
        }
    };

    public UserObjectVO$$Parcelable(UserObjectVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(UserObjectVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        // Example: a vo not yet in the map gets -1 here, then receives a fresh key from put. A
        // later write of it in the same map emits just that key.
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static UserObjectVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        UserObjectVO userObjectVO;
        if (identityMap.containsKey(id)) {
            // A known, unreserved id means this instance was fully read earlier, so the existing
            // object is reused.
            if (!identityMap.isReserved(id)) {
                return (UserObjectVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            UserObjectVO vO = new UserObjectVO();
            identityMap.put(reservedId, vO);
            vO.setItemId(parcel.readString());
            vO.setObjectId(parcel.readString());
            // Mapping the stream id to the instance is what later back-references look up.
            identityMap.put(id, vO);
            userObjectVO = vO;
        }
        return userObjectVO;
    }

    public UserObjectVO getParcel() {
        return this.vo;
    }
}
