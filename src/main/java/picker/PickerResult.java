package picker;

import android.net.Uri;

/** What the meet's share pickers return: a picked media file, or a picked place. */
public final class PickerResult {
    private PickerResult() {
    }

    /** A video or image from the device. */
    public static class Media {
        public final Uri uri;
        public final String name;

        public Media(Uri uri, String name) {
            this.uri = uri;
            this.name = name;
        }
    }

    /** A place picked on the map. */
    public static class Location {
        public final double latitude;
        public final double longitude;
        public final String name;
        public final String address;
        public final String snapshotPath;

        public Location(double latitude, double longitude, String name, String address, String snapshotPath) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.address = address;
            this.snapshotPath = snapshotPath;
        }
    }
}
