package model;

/** A folder on a desktop device, addressed by its path there. */
public class DesktopFolder {

    private final String path;

    public DesktopFolder(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
