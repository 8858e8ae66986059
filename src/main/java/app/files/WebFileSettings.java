package app.files;

/** Whether adding a web file (a link saved as a file) is offered; set at start from the build. */
public final class WebFileSettings {
    private static final WebFileSettings INSTANCE = new WebFileSettings();

    private WebFileSettings() {
    }

    public static WebFileSettings getInstance() {
        return INSTANCE;
    }

    public void setAddWebFileEnabled(boolean enabled) {
    }
}
