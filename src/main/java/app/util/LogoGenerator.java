package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.core.AppContext;

/**
 * Makes the image files of avatars and logos: a picked picture saved in three sizes (100, 200
 * and 400 pixels a side), and a logo drawn as the initials of a name on a coloured square.
 */
public final class LogoGenerator {
    static final int SMALL = 100;
    static final int MEDIUM = 200;
    static final int LARGE = 400;
    private static final int LOGO_SIZE = 256;

    private LogoGenerator() {
    }

    /** Whether the picture at uri is at least minWidth by minHeight; false when it can't be read. */
    public static boolean isImageLargeEnough(Context context, Uri uri, int minWidth, int minHeight) {
        if (context == null || uri == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return false;
        }
        return options.outWidth >= minWidth && options.outHeight >= minHeight;
    }

    public static String createSmallImage(Bitmap bitmap) {
        return createImage(bitmap, SMALL);
    }

    public static String createMediumImage(Bitmap bitmap) {
        return createImage(bitmap, MEDIUM);
    }

    public static String createLargeImage(Bitmap bitmap) {
        return createImage(bitmap, LARGE);
    }

    /** The bitmap scaled so its shorter side is size, saved as JPEG; "" on failure. */
    static String createImage(Bitmap bitmap, int size) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return "";
        }
        float scale = (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        return saveImage(scaled, true);
    }

    /** Writes the bitmap to path in format (recycling it after when recycle); the path, "" on failure. */
    public static String saveBitmap(Bitmap bitmap, boolean recycle, Bitmap.CompressFormat format, String path) {
        if (bitmap == null || path == null) {
            return "";
        }
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(format, 90, out)) {
                return "";
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (recycle) {
                bitmap.recycle();
            }
        }
        return path;
    }

    /** A JPEG thumbnail of the bitmap, at most size pixels on its long side (0: MEDIUM), written to path. */
    public static String saveThumbnail(Bitmap bitmap, int size, String path) {
        if (bitmap == null) {
            return "";
        }
        int max = size > 0 ? size : MEDIUM;
        float scale = Math.min(1f, max / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        return saveBitmap(thumb, thumb != bitmap, Bitmap.CompressFormat.JPEG, path);
    }

    /** Saves the bitmap in the cache folder (JPEG, or PNG when jpeg is false); its path, "" on failure. */
    public static String saveImage(Bitmap bitmap, boolean jpeg) {
        Context context = AppContext.getContext();
        if (bitmap == null || context == null) {
            return "";
        }
        try {
            File file = File.createTempFile("avatar_", jpeg ? ".jpg" : ".png", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out)) {
                    return "";
                }
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    /** A square of the colour with the initials of name (up to two words) in white. */
    public static Bitmap generateColorRectLogo(String name, int color) {
        Bitmap bitmap = Bitmap.createBitmap(LOGO_SIZE, LOGO_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        String initials = initials(name);
        if (!initials.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(LOGO_SIZE * 0.4f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(initials, 0, initials.length(), bounds);
            canvas.drawText(initials, LOGO_SIZE / 2f, LOGO_SIZE / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }

    static String initials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && sb.length() < 2) {
                sb.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        return sb.toString();
    }
}
