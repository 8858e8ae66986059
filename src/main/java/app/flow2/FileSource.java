package app.flow2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.chat.ChatController;

/**
 * A file picked to go with a new request: a file on the device (a path) or one a picker handed
 * over (a content uri), with the name it is shown and uploaded under and its size, which the
 * storage limits are checked against.
 */
public class FileSource extends ChatController {
    private final FileInfo info;

    private FileSource(FileInfo info) {
        this.info = info;
        setSize(info.getSize());
    }

    public static FileSource fromPath(String path) {
        return new FileSource(FileInfo.fromPath(path));
    }

    public static FileSource fromUri(Context context, Uri uri) {
        return new FileSource(FileInfo.fromUri(context, uri));
    }

    @Override
    public String getPath() {
        return info.getPath();
    }

    public Uri getUri() {
        return info.getUri();
    }

    @Override
    public String getName() {
        return info.getName();
    }

    public String getDisplayName() {
        return info.getName();
    }

    /** What the file-type check reads: the path, or the shown name for a picked uri. */
    public String getIdentifier() {
        return TextUtils.isEmpty(info.getPath()) ? info.getName() : info.getPath();
    }
}
