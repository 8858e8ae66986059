package model;

import com.google.gson.annotations.SerializedName;

/** The status reply of an integration server call ("RESPONSE_OK", "RESPONSE_ERROR" ...). */
public class CopyResponse {
    @SerializedName("status")
    public String responseCode;
    @SerializedName("error")
    public String errorCode;
    public String message;

    public String getResponseCode() {
        return responseCode;
    }

    public String getStatus() {
        return responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getError() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
