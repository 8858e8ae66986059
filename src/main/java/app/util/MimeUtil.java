package app.util;

import utils.MimeTypeUtil;

/** The MIME type of a file by its name. */
public final class MimeUtil {
    private MimeUtil() {
    }

    public static String getMimeType(String fileName) {
        return MimeTypeUtil.getMimeType(fileName);
    }
}
