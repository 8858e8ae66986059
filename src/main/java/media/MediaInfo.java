package media;

import android.location.Location;
import android.net.Uri;
import app.model.UserBinder;
import fileutil.FileNames;

/** A meeting handed to the host app (to join, view or edit): its entry, session key and topic. */
public class MediaInfo {
    private final UserBinder meet;

    public MediaInfo(UserBinder meet) {
        this.meet = meet;
    }

    public UserBinder getMeet() {
        return meet;
    }

    public String getSessionKey() {
        return meet.getMeetSessionKey();
    }

    public String getTopic() {
        return meet.getMeetTopic();
    }

    /** The name the meeting is shown under: its topic. */
    public String getName() {
        return getTopic();
    }

    /** A picked or captured image to upload, with where it was taken when location is shared. */
    public static class ImageInfo {
        public String path;
        public String extension;
        public int width;
        public int height;
        public int orientation;
        public boolean shareLocation;
        public boolean attachLocation;
        public Location location;
        public String locationName;
    }

    /** A picked or recorded video to upload: a content uri, or a file path. */
    public static class VideoInfo {
        public Uri uri;
        public String path;
        private final String name;
        private final long size;

        public VideoInfo(Uri uri, String path, String name, long size) {
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public String getExtension() {
            return FileNames.getExtension(name);
        }
    }
}
