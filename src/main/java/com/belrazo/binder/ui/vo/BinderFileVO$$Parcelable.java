package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel layout as in the other VO wrappers: the identity int, then itemId, then objectId, then signFile as ints; a
 * repeated instance is written as its identity int only.
 */
public class BinderFileVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFileVO> {
    private BinderFileVO vo;
    public static final Creator<BinderFileVO$$Parcelable> CREATOR = new Creator<BinderFileVO$$Parcelable>() {
        public BinderFileVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFileVO$$Parcelable(BinderFileVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public BinderFileVO$$Parcelable[] newArray(int size) {
            return new BinderFileVO$$Parcelable[size];
        }
    };

    public BinderFileVO$$Parcelable(BinderFileVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderFileVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
        parcel.writeInt(vo.isSignFile() ? 1 : 0);
    }

    public static BinderFileVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        if (identityMap.containsKey(id)) {
            if (identityMap.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFileVO) identityMap.get(id);
        }
        int reservedId = identityMap.reserve();
        BinderFileVO vo = new BinderFileVO();
        identityMap.put(reservedId, vo);
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        vo.setSignFile(parcel.readInt() == 1);
        identityMap.put(id, vo);
        return vo;
    }

    public BinderFileVO getParcel() {
        return this.vo;
    }
}
