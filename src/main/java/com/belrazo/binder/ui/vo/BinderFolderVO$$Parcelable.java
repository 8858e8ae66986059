package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel layout as in the other VO wrappers: the identity int, then itemId, then objectId; a
 * repeated instance is written as its identity int only.
 */
public class BinderFolderVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFolderVO> {
    private BinderFolderVO vo;
    public static final Creator<BinderFolderVO$$Parcelable> CREATOR = new Creator<BinderFolderVO$$Parcelable>() {
        public BinderFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderFolderVO$$Parcelable(BinderFolderVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public BinderFolderVO$$Parcelable[] newArray(int size) {
            return new BinderFolderVO$$Parcelable[size];
        }
    };

    public BinderFolderVO$$Parcelable(BinderFolderVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderFolderVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static BinderFolderVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        if (identityMap.containsKey(id)) {
            if (identityMap.isReserved(id)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFolderVO) identityMap.get(id);
        }
        int reservedId = identityMap.reserve();
        BinderFolderVO vo = new BinderFolderVO();
        identityMap.put(reservedId, vo);
        vo.setItemId(parcel.readString());
        vo.setObjectId(parcel.readString());
        identityMap.put(id, vo);
        return vo;
    }

    public BinderFolderVO getParcel() {
        return this.vo;
    }
}
