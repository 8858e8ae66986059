package share;

import android.net.Uri;

/** What is asked to be shared into a meet: a video file, or a location (a map page). */
public final class ShareRequest {
    private ShareRequest() {
    }

    /** A video file to play to the meet, by its uri. */
    public static class VideoShare {
        public final Uri uri;
        public final String name;

        public VideoShare(Uri uri, String name) {
            this.uri = uri;
            this.name = name;
        }
    }

    /** A place to show to the meet. */
    public static class LocationShare {
        public final double latitude;
        public final double longitude;
        public final String name;
        public final String address;
        /** A picture of the map around the place, shown while it loads. */
        public final String snapshotPath;

        public LocationShare(double latitude, double longitude, String name, String address, String snapshotPath) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.address = address;
            this.snapshotPath = snapshotPath;
        }
    }
}
