/*
 * Carries a WorkflowMilestoneVO through an Android Parcel as an identity int, then its item id,
 * then its object id. The Parcelable side, writeToParcel and CREATOR, creates one
 * IdentityCollection per call and passes it to the static write and read. Code that already holds
 * a collection can call those directly so that shared instances stay shared. write skips the
 * strings for an instance it has already seen, and read reuses the object it built for that key.
 * Both methods must keep the same field order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class WorkflowMilestoneVO$$Parcelable implements Parcelable, ParcelWrapper<WorkflowMilestoneVO> {
    private WorkflowMilestoneVO vo;
    public static final Creator<WorkflowMilestoneVO$$Parcelable> CREATOR = new Creator<WorkflowMilestoneVO$$Parcelable>() {
        public WorkflowMilestoneVO$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh IdentityCollection per read means keys are resolved only against instances
            // in this parcel.
            return new WorkflowMilestoneVO$$Parcelable(WorkflowMilestoneVO$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public WorkflowMilestoneVO$$Parcelable[] newArray(int size) {
            return new WorkflowMilestoneVO$$Parcelable[size];
        }
    };

    public WorkflowMilestoneVO$$Parcelable(WorkflowMilestoneVO vo) {
        this.vo = vo;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(this.vo, parcel, flags, new IdentityCollection());
    }

    public static void write(WorkflowMilestoneVO vo, Parcel parcel, int flags, IdentityCollection identityMap) {
        // Example: the first write of an instance in a map emits key, item id and object id. A
        // second write of it emits only the key, found here because it is not -1.
        int identity = identityMap.getKey(vo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(vo));
        parcel.writeString(vo.getItemId());
        parcel.writeString(vo.getObjectId());
    }

    public static WorkflowMilestoneVO read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        WorkflowMilestoneVO workflowMilestoneVO;
        if (identityMap.containsKey(id)) {
            // A present id that is not reserved was fully read before, so that instance is
            // returned rather than a copy.
            if (!identityMap.isReserved(id)) {
                return (WorkflowMilestoneVO) identityMap.get(id);
            }
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else {
            // reserve a slot first so a reference back to this instance is seen as a loop
            int reservedId = identityMap.reserve();
            WorkflowMilestoneVO milestoneVO = new WorkflowMilestoneVO();
            identityMap.put(reservedId, milestoneVO);
            milestoneVO.setItemId(parcel.readString());
            milestoneVO.setObjectId(parcel.readString());
            // Storing the instance under the stream's own id is what later back-references look
            // up.
            identityMap.put(id, milestoneVO);
            workflowMilestoneVO = milestoneVO;
        }
        return workflowMilestoneVO;
    }

    public WorkflowMilestoneVO getParcel() {
        return this.vo;
    }
}
