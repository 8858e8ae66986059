package app.flow2;

import android.content.Context;
import android.net.Uri;

import app.util.FileUriUtil;

/** A file picked through a content Uri, resolved to its path on the device. */
public class UriFile {
    private final String path;

    private UriFile(String path) {
        this.path = path;
    }

    public static UriFile from(Context context, Uri uri) {
        return new UriFile(FileUriUtil.getPathFromUri(context, uri));
    }

    public String getPath() {
        return path;
    }
}
