package data;

import android.net.Uri;

import java.io.File;

import fileutil.FileNames;

/**
 * A local file picked for upload: either a file path or a content uri, with its display name,
 * extension and size.
 */
public class LocalFileInfo {

    private String path;
    private Uri uri;
    private String name;
    private String extension;
    private long size;

    /** Reads name and size from the file at path; null for a path that is not a file. */
    public static LocalFileInfo fromPath(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        LocalFileInfo info = new LocalFileInfo();
        info.path = path;
        info.name = file.getName();
        info.size = file.length();
        return info;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The explicit extension when one was set, else the one of the name. */
    public String getExtension() {
        return extension != null ? extension : FileNames.getExtension(name);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
