// STAND-IN for the QR scanner feature module's camera scan: a scan hands back the code held up to
// it (showCode), as the module's scanner screen would. Its QR codes are encoded with ZXing.
package app.qrscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.modules.ModuleManager;
import tn.QrScannerApi;

public final class CameraQrScanner implements QrScannerApi {
    private static String shown;

    /** The code in front of the camera: the next scan reads it. */
    public static void showCode(String code) {
        shown = code;
    }

    /** The installed module registers itself under its API. */
    public static void register(Context context) {
        ModuleManager.registerModule(QrScannerApi.class, new CameraQrScanner(), context);
    }

    @Override
    public void startScan(Fragment fragment, int requestCode) {
        String code = shown;
        shown = null;
        // the text read comes back as the "result" extra; nothing read is a cancelled scan
        fragment.onActivityResult(requestCode, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? null : new Intent().putExtra("result", code));
    }

    @Override
    public Bitmap generateQrCode(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = matrix.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
