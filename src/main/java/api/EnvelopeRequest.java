package api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Asks for an envelope's data; include names the parts wanted ("documents", "recipients"). */
public class EnvelopeRequest {
    @SerializedName("include")
    private final List<String> include;

    public EnvelopeRequest(List<String> include) {
        this.include = include;
    }

    /** The parts asked for, comma separated ("recipients,documents"). */
    public String getIncludeParam() {
        return include == null ? "" : String.join(",", include);
    }
}
