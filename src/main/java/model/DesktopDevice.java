package model;

/** A desktop of the current user that files can be imported from. */
public class DesktopDevice {

    private final String id;
    private final String name;

    public DesktopDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
