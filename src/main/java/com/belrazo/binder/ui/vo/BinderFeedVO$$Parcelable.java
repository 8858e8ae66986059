package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel layout is one identity int, then itemId, then objectId. An item already written in
 * the same pass appears only as its identity int.
 */
public class BinderFeedVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFeedVO> {
    private BinderFeedVO vo;
    public static final Creator<BinderFeedVO$$Parcelable> CREATOR = new Creator<BinderFeedVO$$Parcelable>() {
        public BinderFeedVO$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read uses a new identity collection, so instance sharing is restored
            // only within this parcel.
            return new BinderFeedVO$$Parcelable(BinderFeedVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public BinderFeedVO$$Parcelable[] newArray(int size) {
            return new BinderFeedVO$$Parcelable[size];
        }
    };

    public BinderFeedVO$$Parcelable(BinderFeedVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderFeedVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey returns -1 when this vo has not been written yet in this pass. Otherwise only its
        // identity int is written, so repeats are not serialized twice.
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        // read() consumes itemId before objectId; change both sides together.
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static BinderFeedVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        BinderFeedVO binderFeedVO;
        if (identityMap.containsKey(id)) {
            // A reserved id belongs to an item still being read, so meeting it again is a
            // loop.
            if (!identityMap.isReserved(id)) {
                return (BinderFeedVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            BinderFeedVO vo2 = new BinderFeedVO();
            identityMap.put(reservedId, vo2);
            vo2.setItemId(parcel.readString());
            vo2.setObjectId(parcel.readString());
            // Stored under the parcel's id so later references in this parcel get this same
            // instance.
            identityMap.put(id, vo2);
            binderFeedVO = vo2;
        }
        return binderFeedVO;
    }

    public BinderFeedVO getParcel() {
        return this.vo;
    }
}
