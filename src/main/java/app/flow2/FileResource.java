package app.flow2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * A file picked to be uploaded into a chat: where it is read from (a content uri or a local
 * path), the name it is uploaded under and its type (the name's extension).
 */
public class FileResource {
    private final FileInfo info;

    private FileResource(FileInfo info) {
        this.info = info;
    }

    public static FileResource fromUri(Context context, Uri uri) {
        return new FileResource(FileInfo.fromUri(context, uri));
    }

    /** A local file, or null when the path names no readable file. */
    public static FileResource fromPath(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return new FileResource(FileInfo.fromPath(path));
    }

    public String getName() {
        return info.getName();
    }

    public void setName(String name) {
        info.setName(name);
    }

    public Uri getUri() {
        return info.getUri();
    }

    public String getPath() {
        return info.getPath();
    }

    public long getSize() {
        return info.getSize();
    }

    /** The lower-case extension of the name, or "" when it has none. */
    public String getFileType() {
        String name = getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
