package app.location;

import java.io.Serializable;

/** A place picked to share: where it is and what it is called. */
public class Place implements Serializable {
    public final double latitude;
    public final double longitude;
    public final String name;
    public final String address;

    public Place(double latitude, double longitude, String name, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.address = address;
    }
}
