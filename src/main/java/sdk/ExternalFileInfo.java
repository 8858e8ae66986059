package sdk;

/** The host's reference to a file kept outside the app, as handed to its ExternalFileHandler. */
public class ExternalFileInfo {

    private final String data;

    public ExternalFileInfo(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
