package pdf;

import android.content.Context;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/** PdfDocument on the platform's PDF renderer (which takes a password from Android 15 on). */
public class PdfDocumentImpl implements PdfDocument {
    private final Context context;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    public PdfDocumentImpl(Context context) {
        this.context = context;
    }

    @Override
    public int open(String path, String password) {
        close();
        if (path != null && path.startsWith("content:")) {
            try {
                descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
            } catch (IOException | RuntimeException e) {
                return ERROR_FILE;
            }
            return render(password);
        }
        String filePath = path != null && path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            return ERROR_FILE;
        }
        try {
            descriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            return ERROR_FILE;
        }
        return render(password);
    }

    private int render(String password) {
        if (descriptor == null) {
            return ERROR_FILE;
        }
        try {
            if (Build.VERSION.SDK_INT >= 35 && password != null) {
                renderer = new PdfRenderer(descriptor, new LoadParams.Builder().setPassword(password).build());
            } else {
                renderer = new PdfRenderer(descriptor);
            }
            return OK;
        } catch (SecurityException e) {
            close();
            return ERROR_PASSWORD;
        } catch (IOException | RuntimeException e) {
            close();
            return ERROR_FILE;
        }
    }

    @Override
    public int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    @Override
    public void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
                // already closed
            }
            descriptor = null;
        }
    }
}
