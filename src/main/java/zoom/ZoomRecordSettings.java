package zoom;

import com.google.gson.annotations.SerializedName;

/**
 * A Zoom user's recording settings: which kinds of recording the account allows and which one
 * new meetings use ("local", "cloud" or "none").
 */
public class ZoomRecordSettings {
    @SerializedName("local_recording")
    private boolean localRecordEnabled;
    @SerializedName("cloud_recording")
    private boolean cloudRecordEnabled;
    @SerializedName("auto_recording")
    private String recordType;

    public boolean isLocalRecordEnabled() {
        return localRecordEnabled;
    }

    public boolean isCloudRecordEnabled() {
        return cloudRecordEnabled;
    }

    public boolean isLocalRecording() {
        return localRecordEnabled;
    }

    public boolean isCloudRecording() {
        return cloudRecordEnabled;
    }

    public String getRecordType() {
        return recordType;
    }
}
