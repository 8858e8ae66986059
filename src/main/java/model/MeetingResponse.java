package model;

import com.google.gson.annotations.SerializedName;

/** The meeting-request service's answer to booking a meeting: its status and the meeting's id. */
public class MeetingResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
