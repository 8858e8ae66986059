package data;

/** A request from chat to open a file kept outside the app; data is the host's file reference. */
public class ExternalFileRequest {

    private final String data;

    public ExternalFileRequest(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
