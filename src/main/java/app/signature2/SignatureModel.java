package app.signature2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.core.ClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Owns one signature image path per instance, built from the binder id, the user id and the
 * creation time.
 */
public class SignatureModel {
    private String signatureFilePath;
    private String binderId;

    /**
     * The path is relative. For example, binder "b1" and user "u7" at millisecond 42 give
     * "b1_u7_42_sign.png". With no user id, the user part and its underscore are left out.
     */
    public SignatureModel(String binderId, boolean isInitials) {
        this.binderId = binderId;
        StringBuffer imgName = new StringBuffer();
        imgName.append(binderId);
        imgName.append("_");
        if (!TextUtils.isEmpty(ClientFactory.getInstance().getUserId())) {
            imgName.append(ClientFactory.getInstance()
                    .getUserId());
            imgName.append("_");
        }
        imgName.append(System.currentTimeMillis());
        imgName.append(isInitials ? "_initials.png" : "_sign.png");

        signatureFilePath = imgName.toString();
        Log.i("SignatureModel", "SignatureModel: mSignatureImgFile={}", signatureFilePath);
    }

    /** A signature image kept in the app's own files: the binder part of the name is that folder. */
    public SignatureModel(Context context, boolean isInitials) {
        this(new File(context.getFilesDir(), "signature").getPath(), isInitials);
    }

    /**
     * A failed copy is only logged, so callers get no signal that dest was not written.
     */
    private void copyFile(String srcFilePath, String dest) {
        try {
            FileUtilsCompat.copyFile(new File(srcFilePath), new File(dest));
        } catch (IOException e) {
            Log.e("SignatureModel", "Error when copy file.", e);
        }
    }

    /**
     * Creates a bitmap for the signer's signature name using the selected font
     *
     * @param name    The signer's name
     * @param typeface The font to use
     * @return The bitmap of the name
     */
    public static Bitmap createTextBitmap(String name, Typeface typeface) {
        Paint fnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        fnt.setTextSize(120);
        fnt.setColor(Color.BLACK);
        fnt.setTextAlign(Paint.Align.LEFT);
        fnt.setTypeface(typeface);
        // ascent() is negative, so this is the distance from the top to the baseline. Adding 0.5
        // and casting rounds to nearest, so a width of 301.6 becomes 302. An empty name measures 0
        // wide, and createBitmap rejects a zero width, so the width is at least 1.
        float baseline = -fnt.ascent();
        Bitmap image = Bitmap.createBitmap(Math.max(1, (int) (fnt.measureText(name) + 0.5f)),
                (int) (baseline + fnt.descent() + 0.5f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(name, 0, baseline, fnt);
        return image;
    }

    /**
     * Each call copies to a new name made unique by a random UUID. The path is returned whether or
     * not the copy succeeded.
     */
    public String copyToTempFile() {
        String tempFile = binderId + UUID.randomUUID() + ".png";
        copyFile(signatureFilePath, tempFile);
        return tempFile;
    }

    /**
     * A null bitmap does nothing. Otherwise the bitmap is written to an intermediate PNG,
     * recycled, and that PNG is copied onto signatureFilePath. The bitmap is unusable after this
     * call.
     */
    public void saveSignatureImage(Bitmap bitmap) {
        if (bitmap != null) {
            Log.i("SignatureModel", "saveSignatureImage: ");
            String mSaveImgPath = binderId + System.currentTimeMillis() + ".png";
            File file = new File(mSaveImgPath);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Recycle only after compress has read the pixels.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The copy runs after the write so the signature file receives the finished PNG.
            copyToSignatureFile(mSaveImgPath);
        }
    }

    private void copyToSignatureFile(String from) {
        copyFile(from, this.signatureFilePath);
    }
}
