package app.zoom;

import com.google.gson.annotations.SerializedName;

import zoom.ZoomRecordSettings;

/**
 * The meeting service's answer about the signed-in Zoom user: a result code and the user's
 * recording settings.
 */
public class ZoomUserResponse {
    @SerializedName("code")
    private String code;
    @SerializedName("data")
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("record_settings")
        private ZoomRecordSettings recordSettings;

        public ZoomRecordSettings getRecordSettings() {
            return recordSettings;
        }

        public ZoomRecordSettings getRecordEntity() {
            return recordSettings;
        }
    }
}
