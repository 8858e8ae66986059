package app.qrscanner;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

/**
 * The QR-code feature module: scans a code for a fragment (the text comes back to it as the
 * "result" extra of requestCode) and draws a code for a text.
 */
public interface QrScanner {

    void startScan(Fragment fragment, int requestCode);

    Bitmap generateQrCode(String text, int size);
}
