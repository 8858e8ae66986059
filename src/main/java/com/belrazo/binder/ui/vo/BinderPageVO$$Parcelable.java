package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel layout is one identity int, then itemId, then objectId. A repeated instance is written as
 * the identity int alone.
 */
public class BinderPageVO$$Parcelable implements Parcelable, ParcelWrapper<BinderPageVO> {
    private BinderPageVO vo;
    public static final Creator<BinderPageVO$$Parcelable> CREATOR = new Creator<BinderPageVO$$Parcelable>() {
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read uses a new identity collection, so shared references are only
            // rebuilt within this one parcel.
            return new BinderPageVO$$Parcelable(BinderPageVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public BinderPageVO$$Parcelable[] newArray(int size) {
            return new BinderPageVO$$Parcelable[size];
        }
    };

    public BinderPageVO$$Parcelable(BinderPageVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderPageVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means this vo has not been written in this pass. Otherwise only its identity is
        // written, so a repeat is not serialized twice.
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        // read() takes the strings in this same order; changing only one side swaps itemId and
        // objectId.
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static BinderPageVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        BinderPageVO binderPageVO;
        if (identityMap.containsKey(id)) {
            // A reserved id means this instance is still being read, so a reference to it is a
            // loop.
            if (!identityMap.isReserved(id)) {
                return (BinderPageVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            BinderPageVO binderPageVO2 = new BinderPageVO();
            identityMap.put(reservedId, binderPageVO2);
            binderPageVO2.setItemId(parcel.readString());
            binderPageVO2.setObjectId(parcel.readString());
            // Registered under the written id so later references in this parcel return this same
            // instance.
            identityMap.put(id, binderPageVO2);
            binderPageVO = binderPageVO2;
        }
        return binderPageVO;
    }

    public BinderPageVO getParcel() {
        return this.vo;
    }
}
