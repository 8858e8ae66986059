package qrcode;

import android.graphics.Bitmap;

/** Draws a text as a square QR code of the given size in pixels. */
public interface QrCodeGenerator {
    Bitmap generate(String text, int size);
}
