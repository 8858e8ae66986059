package utils;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/** Saves pictures (snapshots of the meet) to the device's gallery. */
public final class ImageSaver {
    private ImageSaver() {
    }

    /** The bitmap as a JPEG named name in the gallery; null when it could not be saved. */
    public static Uri saveToGallery(Activity activity, Bitmap bitmap, String name) {
        if (activity == null || bitmap == null) return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return null;
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return null;
        } catch (IOException e) {
            return null;
        }
        return uri;
    }
}
