package zoom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Zoom authorisation as the meeting screens carry it.
 */
public final class ZoomAuth {
    private ZoomAuth() {
    }

    /**
     * The OAuth client the user authorised and the access token it gave, passed to the Zoom
     * screens as the "client_token" argument and sent as the Authorization header.
     */
    public static class ZoomClientToken implements Parcelable {
        private final String clientId;
        private final String accessToken;

        public ZoomClientToken(String clientId, String accessToken) {
            this.clientId = clientId;
            this.accessToken = accessToken;
        }

        protected ZoomClientToken(Parcel in) {
            clientId = in.readString();
            accessToken = in.readString();
        }

        public String getClientId() {
            return clientId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        /** The Authorization header value for the meeting service. */
        public String getAuthorization() {
            return "Bearer " + accessToken;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(clientId);
            dest.writeString(accessToken);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ZoomClientToken> CREATOR = new Creator<ZoomClientToken>() {
            @Override
            public ZoomClientToken createFromParcel(Parcel in) {
                return new ZoomClientToken(in);
            }

            @Override
            public ZoomClientToken[] newArray(int size) {
                return new ZoomClientToken[size];
            }
        };
    }
}
