package utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/** MIME types of file names or extensions. */
public final class MimeTypeUtil {

    private MimeTypeUtil() {
    }

    /** The MIME type of a name or extension ("a.gif", "gif", ".gif"); null when unknown. */
    public static String getMimeType(String nameOrExt) {
        if (TextUtils.isEmpty(nameOrExt)) {
            return null;
        }
        if (nameOrExt.contains("/") && !nameOrExt.contains(".")) {
            return nameOrExt;
        }
        int dot = nameOrExt.lastIndexOf('.');
        String ext = (dot >= 0 ? nameOrExt.substring(dot + 1) : nameOrExt).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
