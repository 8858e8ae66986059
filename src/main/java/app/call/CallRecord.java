package app.call;

import android.os.Parcel;
import android.os.Parcelable;

import app.callback.CompletionListener;
import peer.Peer;

/**
 * One one-to-one call as the call screens and the call controller follow it: the call log entry
 * it is kept under (id, in the owner's call log), the peer and their name and user id, which way
 * it goes, whether app to app or to a phone, its status and when it connected. It travels to the
 * call screens as the "call_item" extra.
 */
public class CallRecord implements Parcelable {
    private final long id;
    private final String ownerUserId;
    private final Peer peer;
    private final String peerUserId;
    private final String peerName;
    private final boolean outgoing;
    private final CallType callType;
    private CallStatus status = CallStatus.INITIALIZED;
    private long startTime;

    public CallRecord(long id, String ownerUserId, Peer peer, String peerUserId, String peerName,
                      boolean outgoing, CallType callType) {
        this.id = id;
        this.ownerUserId = ownerUserId;
        this.peer = peer;
        this.peerUserId = peerUserId;
        this.peerName = peerName;
        this.outgoing = outgoing;
        this.callType = callType != null ? callType : CallType.UC;
    }

    protected CallRecord(Parcel in) {
        id = in.readLong();
        ownerUserId = in.readString();
        peer = in.readParcelable(CallRecord.class.getClassLoader());
        peerUserId = in.readString();
        peerName = in.readString();
        outgoing = in.readByte() != 0;
        callType = CallType.values()[in.readInt()];
        status = CallStatus.values()[in.readInt()];
        startTime = in.readLong();
    }

    public static final Creator<CallRecord> CREATOR = new Creator<CallRecord>() {
        @Override
        public CallRecord createFromParcel(Parcel in) {
            return new CallRecord(in);
        }

        @Override
        public CallRecord[] newArray(int size) {
            return new CallRecord[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(ownerUserId);
        dest.writeParcelable(peer, flags);
        dest.writeString(peerUserId);
        dest.writeString(peerName);
        dest.writeByte((byte) (outgoing ? 1 : 0));
        dest.writeInt(callType.ordinal());
        dest.writeInt(status.ordinal());
        dest.writeLong(startTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    /** The user whose call log holds this call. */
    public String getOwnerUserId() {
        return ownerUserId;
    }

    public Peer getPeer() {
        return peer;
    }

    public String getPeerUserId() {
        return peerUserId;
    }

    public String getPeerName() {
        return peerName;
    }

    /** The phone number called (a PHONE call is kept under its number as the peer's name); null for an app call. */
    public String getNumber() {
        return callType == CallType.PHONE ? peerName : null;
    }

    /** What to look the caller up by on the service: the number, else the peer's user id. */
    public String getSearchKey() {
        String number = getNumber();
        return number != null ? number : peerUserId;
    }

    /** The caller's name: the peer's display name, else the name the call was logged under. */
    public void resolveName(CompletionListener<String> listener) {
        if (peer != null) {
            peer.fetchDisplayName(new CompletionListener<String>() {
                @Override
                public void onSuccess(String name) {
                    listener.onSuccess(name);
                }

                @Override
                public void onError(int code, String message) {
                    fallbackName(listener, code, message);
                }
            });
        } else {
            fallbackName(listener, 404, "no peer");
        }
    }

    private void fallbackName(CompletionListener<String> listener, int code, String message) {
        if (peerName != null && !peerName.isEmpty()) {
            listener.onSuccess(peerName);
        } else {
            listener.onError(code, message);
        }
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public CallType getCallType() {
        return callType;
    }

    public CallStatus getStatus() {
        return status;
    }

    /** Same as {@link #getStatus()}; the call screens read it under this name. */
    public CallStatus getState() {
        return status;
    }

    /** Moves the call to a new status; reaching CONNECTED the first time starts its clock. */
    public void setStatus(CallStatus status) {
        if (status == CallStatus.CONNECTED && startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        this.status = status;
    }

    /** When the call connected, or 0 while it has not. */
    public long getStartTime() {
        return startTime;
    }

    /** The peer's avatar, or an error (404) when the call has no peer to ask. */
    public void fetchPeerAvatar(CompletionListener<String> listener) {
        if (peer != null) {
            peer.fetchAvatar(listener);
        } else if (listener != null) {
            listener.onError(404, "no peer");
        }
    }

    @Override
    public String toString() {
        return "CallRecord{id=" + id + ", peer=" + peerUserId + ", " + callType + ", " + status
                + (outgoing ? ", outgoing" : ", incoming") + "}";
    }
}
