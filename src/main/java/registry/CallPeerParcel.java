package registry;

import android.os.Parcel;
import android.os.Parcelable;

import model.CallPeer;

/** A call's peer carried in a Bundle to the call screen. */
public class CallPeerParcel implements Parcelable {
    private final CallPeer peer;

    public CallPeerParcel(CallPeer peer) {
        this.peer = peer;
    }

    protected CallPeerParcel(Parcel in) {
        peer = new CallPeer(in.readString(), in.readString());
    }

    public CallPeer getPeer() {
        return peer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peer != null ? peer.getUserId() : null);
        dest.writeString(peer != null ? peer.getName() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CallPeerParcel> CREATOR = new Creator<CallPeerParcel>() {
        @Override
        public CallPeerParcel createFromParcel(Parcel in) {
            return new CallPeerParcel(in);
        }

        @Override
        public CallPeerParcel[] newArray(int size) {
            return new CallPeerParcel[size];
        }
    };
}
