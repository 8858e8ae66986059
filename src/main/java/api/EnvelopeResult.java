package api;

/** A created envelope: its id, and the sender view url where one was made. */
public class EnvelopeResult {
    private final String envelopeId;
    private final String senderViewUrl;

    public EnvelopeResult(String envelopeId, String senderViewUrl) {
        this.envelopeId = envelopeId;
        this.senderViewUrl = senderViewUrl;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }
}
