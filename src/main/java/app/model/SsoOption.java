/*
 * Holds single sign-on settings: an internal and a client identity provider, each with a name and
 * id, plus an update time. It derives idpId from them once in the constructor. The settings travel
 * through a Parcel as five fields written and read in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class SsoOption implements Parcelable {

    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(Parcel source) {
            // The reads follow writeToParcel's order exactly: the internal name and id, then the
            // client name and id, then the long update time.
            String internalIdpName = source.readString();
            String internalIdpId = source.readString();
            String clientIdpName = source.readString();
            String clientIdpId = source.readString();
            long updateTime = source.readLong();
            // idpId is not in the parcel; the constructor derives it again from the two ids that
            // were read.
            return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId, updateTime);
        }

        @Override
        public SsoOption[] newArray(int size) {
            return new SsoOption[size];
        }
    };

    public final String internalIdpName;
    public final String internalIdpId;
    public final String clientIdpName;
    public final String clientIdpId;
    public final long updateTime;
    /** The identity provider to sign in with: the client's own when it has one, else the internal one. */
    public final String idpId;

    public SsoOption() {
        // All values are null and the time is 0, so idpId is null as well.
        this(null, null, null, null, 0);
    }

    public SsoOption(String internalIdpName, String internalIdpId, String clientIdpName, String clientIdpId, long updateTime) {
        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;
        this.updateTime = updateTime;
        // A null or empty client id falls back to the internal id. For example, clientIdpId ""
        // with internalIdpId "a" gives "a", while clientIdpId "b" gives "b".
        this.idpId = clientIdpId != null && !clientIdpId.isEmpty() ? clientIdpId : internalIdpId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.internalIdpName);
        dest.writeString(this.internalIdpId);
        dest.writeString(this.clientIdpName);
        dest.writeString(this.clientIdpId);
        dest.writeLong(this.updateTime);
    }

    @Override
    public String toString() {
        // Lists the five stored fields; the derived idpId is left out.
        return "SsoOption{" +
                "clientIdpName='" + clientIdpName + '\'' +
                ", clientIdpId='" + clientIdpId + '\'' +
                ", internalIdpName='" + internalIdpName + '\'' +
                ", internalIdpId='" + internalIdpId + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
}
