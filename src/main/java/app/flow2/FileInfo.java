package app.flow2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.UUID;

/**
 * A file attached to an action while it is being set up: where it comes from (a content uri, a
 * local path or a web url), its name, type and size, and a uuid that keys its upload result.
 * Files are ordered by the time they were attached.
 */
public class FileInfo {
    private String id;
    private final String uuid = UUID.randomUUID().toString();
    private final long timestamp = System.currentTimeMillis();
    private String name;
    private String path;
    private Uri uri;
    private String url;
    private String mimeType;
    private long size;
    private boolean webLink;
    private int fileKind;

    public static FileInfo create() {
        return new FileInfo();
    }

    /** Reads the display name and size of a picked document from its content provider. */
    public static FileInfo create(Context context, Uri uri) {
        return fromUri(context, uri);
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        FileInfo info = new FileInfo();
        info.uri = uri;
        if (uri == null) {
            return info;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            FileInfo local = fromPath(uri.getPath());
            local.uri = uri;
            return local;
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) {
                    info.name = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    info.size = cursor.getLong(sizeIndex);
                }
            }
        } catch (RuntimeException e) {
            // a provider that can't be queried leaves name and size unknown
        }
        if (TextUtils.isEmpty(info.name)) {
            info.name = uri.getLastPathSegment();
        }
        info.mimeType = resolver.getType(uri);
        if (info.mimeType == null) {
            info.mimeType = mimeTypeOf(info.name);
        }
        return info;
    }

    public static FileInfo fromPath(String path) {
        FileInfo info = new FileInfo();
        info.path = path;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            info.name = file.getName();
            info.size = file.length();
            info.mimeType = mimeTypeOf(info.name);
        }
        return info;
    }

    /** A file rebuilt from a page's URL: a file: URL gives its local path, others stay links. */
    public static FileInfo fromPageUrl(String url) {
        Uri parsed = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (parsed != null && "file".equals(parsed.getScheme())) {
            return fromPath(parsed.getPath());
        }
        return fromUrl(url);
    }

    /** The kind of file (as BinderFile.getFileKind gives it). */
    public int getFileKind() {
        return fileKind;
    }

    public void setFileKind(int fileKind) {
        this.fileKind = fileKind;
    }

    public static FileInfo fromUrl(String url) {
        FileInfo info = new FileInfo();
        info.url = url;
        info.webLink = true;
        if (!TextUtils.isEmpty(url)) {
            info.uri = Uri.parse(url);
            info.name = url;
        }
        return info;
    }

    private static String mimeTypeOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    /** The key the uploaded file is stored under once the upload is done. */
    public String getFileKey() {
        return uuid;
    }

    /** The key the uploaded file is kept under among an action's attachments. */
    public String getKey() {
        return uuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setWebLink(boolean webLink) {
        this.webLink = webLink;
    }

    @Override
    public String toString() {
        return "FileInfo{name=" + name + ", path=" + path + ", uri=" + uri + ", size=" + size + "}";
    }
}
