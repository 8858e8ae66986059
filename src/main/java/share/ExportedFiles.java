package share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.belrazo.mepsdk.util.ScratchFileProvider;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import files.FileNameUtil;

/** Hands an exported copy (a local file or a rendered page) to the system share sheet. */
final class ExportedFiles {
    private static final String TAG = "ExportedFiles";

    private ExportedFiles() {
    }

    /** Copies the local file at path to a scratch file named name and shares it; false when it can't. */
    static boolean share(Context context, String path, String name) {
        File source = new File(path);
        if (!source.isFile()) {
            return false;
        }
        File target = ScratchFileProvider.createScratchFile(name, FileNameUtil.getExtension(source.getName()));
        try (InputStream in = new FileInputStream(source); OutputStream out = open(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot copy " + path + ": " + e);
            return false;
        }
        return send(context, target);
    }

    /** Writes the bitmap as a PNG scratch file named name and shares it. */
    static boolean share(Context context, Bitmap bitmap, String name) {
        File target = ScratchFileProvider.createScratchFile(name, "png");
        try (OutputStream out = open(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + name + ": " + e);
            return false;
        }
        return send(context, target);
    }

    private static OutputStream open(File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new FileOutputStream(target);
    }

    private static boolean send(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, ScratchFileProvider.authority(), file);
        String ext = FileNameUtil.getExtension(file.getName());
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type == null ? "application/octet-stream" : type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(Intent.createChooser(intent, file.getName()));
            return true;
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "no app to share " + file.getName());
            return false;
        }
    }
}
