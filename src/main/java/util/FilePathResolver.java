package util;

import android.content.Context;
import android.net.Uri;

import app.util.FilePicker;

/** The local file behind a picked content URI (a file URI's own path, else the media store's). */
public final class FilePathResolver {
    private FilePathResolver() {
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        return FilePicker.getFilePathFromUri(context, uri);
    }
}
