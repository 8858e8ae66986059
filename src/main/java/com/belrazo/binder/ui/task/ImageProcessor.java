package com.belrazo.binder.ui.task;

import android.net.Uri;

import java.io.File;

import app.media.MediaPicker;

/** The media a picker, the camera or the location picker hands back, ready to be imported. */
public final class ImageProcessor {

    private ImageProcessor() {
    }

    /** A picture (or a location's map image): its file, size and orientation. */
    public static class BitmapInfo {
        public String path;
        public String mimeType;
        /** Where a picker handed the picture. */
        public Uri uri;
        public int width;
        public int height;
        public int orientation;
        /** Set for a location: where it is. */
        public double latitude;
        public double longitude;
        public boolean hasLocation;

        public BitmapInfo(String path) {
            this.path = path;
        }

        public static BitmapInfo from(MediaPicker.ImageInfo info) {
            BitmapInfo b = new BitmapInfo(info.path);
            b.mimeType = info.mimeType;
            b.uri = info.uri;
            b.width = info.width;
            b.height = info.height;
            b.orientation = info.orientation;
            return b;
        }

        public static BitmapInfo ofLocation(double latitude, double longitude) {
            BitmapInfo b = new BitmapInfo(null);
            b.latitude = latitude;
            b.longitude = longitude;
            b.hasLocation = true;
            return b;
        }

        public String getName() {
            return path == null ? null : new File(path).getName();
        }
    }

    /** A video: where it is (uri and/or local path). */
    public static class VideoInfo {
        public Uri uri;
        public String path;

        public VideoInfo(Uri uri, String path) {
            this.uri = uri;
            this.path = path;
        }

        public static VideoInfo from(MediaPicker.VideoInfo info) {
            return new VideoInfo(info.uri, info.path);
        }

        public String getName() {
            if (path != null) return new File(path).getName();
            return uri != null ? uri.getLastPathSegment() : null;
        }
    }
}
