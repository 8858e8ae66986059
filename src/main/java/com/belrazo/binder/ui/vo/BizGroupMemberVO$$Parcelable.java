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
public class BizGroupMemberVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupMemberVO> {
    private BizGroupMemberVO vo;
    public static final Creator<BizGroupMemberVO$$Parcelable> CREATOR = new Creator<BizGroupMemberVO$$Parcelable>() {
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new identity collection for each top-level read, so references are shared only
            // within this parcel.
            return new BizGroupMemberVO$$Parcelable(BizGroupMemberVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public BizGroupMemberVO$$Parcelable[] newArray(int size) {
            return new BizGroupMemberVO$$Parcelable[size];
        }
    };

    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(BizGroupMemberVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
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

    public static BizGroupMemberVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        BizGroupMemberVO bizGroupMemberVO;
        if (identityMap.containsKey(id)) {
            // A reserved id belongs to an instance still being read, which is a loop.
            if (!identityMap.isReserved(id)) {
                return (BizGroupMemberVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            BizGroupMemberVO vO = new BizGroupMemberVO();
            identityMap.put(reservedId, vO);
            vO.setItemId(parcel.readString());
            vO.setObjectId(parcel.readString());
            // Registered under the written id so later references in this parcel get this same
            // instance.
            identityMap.put(id, vO);
            bizGroupMemberVO = vO;
        }
        return bizGroupMemberVO;
    }

    public BizGroupMemberVO getParcel() {
        return this.vo;
    }
}
