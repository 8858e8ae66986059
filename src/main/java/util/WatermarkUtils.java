package util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Watermark images: decoded no larger than needed, and drawn tiled over a page image. */
public final class WatermarkUtils {
    private WatermarkUtils() {
    }

    /** The sample size that brings width x height down to at most maxWidth x maxHeight. */
    static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        while (width / (sample * 2) >= maxWidth || height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeResource(Resources res, int resId, int maxWidth, int maxHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        o.inSampleSize = sampleSize(o.outWidth, o.outHeight, maxWidth, maxHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, o);
    }

    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = sampleSize(o.outWidth, o.outHeight, maxWidth, maxHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    /** A copy of frame with watermark tiled over it, half transparent; frame itself when there is no watermark. */
    public static Bitmap addWatermark(Bitmap frame, Bitmap watermark) {
        if (frame == null || watermark == null || watermark.getWidth() == 0 || watermark.getHeight() == 0) {
            return frame;
        }
        Bitmap out = frame.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setAlpha(128);
        for (int y = 0; y < out.getHeight(); y += watermark.getHeight()) {
            for (int x = 0; x < out.getWidth(); x += watermark.getWidth()) {
                canvas.drawBitmap(watermark, x, y, paint);
            }
        }
        return out;
    }
}
