package api;

import com.google.gson.annotations.SerializedName;

/** The integration server's answer to an EnvelopeRequest: a response code and the envelope. */
public class EnvelopeResponse {
    @SerializedName("response_code")
    private String responseCode;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private Envelope data;

    public Envelope getData() {
        return data;
    }

}
