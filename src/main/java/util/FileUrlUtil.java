package util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import app.model.Attachment2;

/** The address a file's resource is opened from: its URL, else its downloaded copy. */
public final class FileUrlUtil {
    private FileUrlUtil() {
    }

    public static String getUrl(Attachment2 resource) {
        if (resource == null) {
            return null;
        }
        if (!TextUtils.isEmpty(resource.getUrl())) {
            return resource.getUrl();
        }
        String path = resource.getContentPath();
        return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path)).toString();
    }
}
