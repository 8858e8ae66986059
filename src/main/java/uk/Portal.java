package uk;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Account;
import app.model.BinderUpdate;
import app.model.Group2;

/**
 * A portal found for the person signing in: the organization (group), the person's membership in
 * it (member; pending while an invitation waits), and whether an account for it is signed in on
 * this device (state).
 */
public class Portal implements Parcelable {
    private final Group2 group;
    private final BinderUpdate member;
    private final Account.State state;
    private final boolean pending;

    public Portal(Group2 group, BinderUpdate member, Account.State state, boolean pending) {
        this.group = group;
        this.member = member;
        this.state = state;
        this.pending = pending;
    }

    protected Portal(Parcel in) {
        group = in.readParcelable(Group2.class.getClassLoader());
        String objectId = in.readString();
        String itemId = in.readString();
        member = objectId != null ? new BinderUpdate(objectId, itemId) : null;
        int s = in.readInt();
        state = s >= 0 ? Account.State.values()[s] : null;
        pending = in.readByte() != 0;
    }

    public Group2 getGroup() {
        return group;
    }

    public BinderUpdate getMember() {
        return member;
    }

    public Account.State getState() {
        return state;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(group, flags);
        dest.writeString(member != null ? member.getObjectId() : null);
        dest.writeString(member != null ? member.getItemId() : null);
        dest.writeInt(state != null ? state.ordinal() : -1);
        dest.writeByte((byte) (pending ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Portal> CREATOR = new Creator<Portal>() {
        @Override
        public Portal createFromParcel(Parcel in) {
            return new Portal(in);
        }

        @Override
        public Portal[] newArray(int size) {
            return new Portal[size];
        }
    };
}
