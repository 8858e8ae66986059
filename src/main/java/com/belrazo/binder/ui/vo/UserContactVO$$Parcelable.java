package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel layout is the identity int, then itemId, then objectId. An instance seen earlier is
 * written as the identity int only.
 */
public class UserContactVO$$Parcelable implements Parcelable, ParcelWrapper<UserContactVO> {
    private UserContactVO vo;
    public static final Creator<UserContactVO$$Parcelable> CREATOR = new Creator<UserContactVO$$Parcelable>() {
        public UserContactVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new identity collection for each top-level read, so references are shared only
            // within this parcel.
            return new UserContactVO$$Parcelable(UserContactVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public UserContactVO$$Parcelable[] newArray(int size) {
            return new UserContactVO$$Parcelable[size];
        }
    };

    public UserContactVO$$Parcelable(UserContactVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(UserContactVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 when the vo has not been written in this pass. Otherwise only its
        // identity is written, so repeats are not serialized twice.
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        // Order must match read(): itemId first, then objectId.
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static UserContactVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        UserContactVO userContactVO;
        if (identityMap.containsKey(id)) {
            // A reserved id belongs to an instance still being read, which is a loop.
            if (!identityMap.isReserved(id)) {
                return (UserContactVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            UserContactVO vO = new UserContactVO();
            identityMap.put(reservedId, vO);
            vO.setItemId(parcel.readString());
            vO.setObjectId(parcel.readString());
            // Registered under the written id so later references in this parcel get this same
            // instance.
            identityMap.put(id, vO);
            userContactVO = vO;
        }
        return userContactVO;
    }

    public UserContactVO getParcel() {
        return this.vo;
    }
}
