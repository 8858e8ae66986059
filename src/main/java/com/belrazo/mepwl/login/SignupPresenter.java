package com.belrazo.mepwl.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Bitmap decoding that keeps images within a requested size. */
public final class SignupPresenter {
    private SignupPresenter() {
    }

    /**
     * Decodes the stream, sub-sampled by a power of two so it is no larger than maxWidth x
     * maxHeight (or, when exact, scaled down to fit exactly within them). Null when not an image.
     */
    public static Bitmap decodeBitmap(InputStream is, int maxWidth, int maxHeight, boolean exact) {
        if (is == null) {
            return null;
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        return fit(BitmapFactory.decodeByteArray(data, 0, data.length, opts), maxWidth, maxHeight, exact);
    }

    /** The image file at path, decoded as decodeBitmap does. */
    public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight, boolean exact) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        return fit(BitmapFactory.decodeFile(path, opts), maxWidth, maxHeight, exact);
    }

    /** Width and height of the image file at path, without decoding its pixels; (-1, -1) if unreadable. */
    public static Pair<Integer, Integer> getDimensions(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, bounds);
        }
        return new Pair<>(bounds.outWidth, bounds.outHeight);
    }

    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight, boolean exact) {
        if (bitmap == null || !exact || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
