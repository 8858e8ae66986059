package utils;

import android.graphics.BitmapFactory;
import android.util.Pair;

/** Image helpers for the meet's screenshots. */
public final class ImageUtils {
    private ImageUtils() {
    }

    /** The width and height of the image at the path, as boxed Integers; (0, 0) when unreadable. */
    public static Pair<Integer, Integer> getSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Pair<>(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
}
