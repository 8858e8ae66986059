package zoom;

import com.google.gson.annotations.SerializedName;

/**
 * The meeting service's answer to creating a Zoom meeting: a result code ("RESPONSE_OK" on
 * success) and the created meeting's id, join URL and password.
 */
public class ZoomMeetingResponse {
    @SerializedName("code")
    private String code;
    @SerializedName("data")
    private Data data;

    public String getCode() {
        return code;
    }

    public String getResponseCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("id")
        private String meetingId;
        @SerializedName("join_url")
        private String joinUrl;
        @SerializedName("password")
        private String password;

        public String getMeetingId() {
            return meetingId;
        }

        public String getJoinUrl() {
            return joinUrl;
        }

        public String getPassword() {
            return password;
        }
    }
}
