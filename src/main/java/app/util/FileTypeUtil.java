package app.util;

import app.core.AppContext;
import files.FileNameUtil;

/** File types by extension, and the ones the org keeps out. */
public final class FileTypeUtil {
    private FileTypeUtil() {
    }

    public static String getExtension(String name) {
        return FileNameUtil.getExtension(name);
    }

    public static boolean isExcludedExtension(String extension) {
        return AppContext.getInstance().getCapabilityState().isExcludedExtension(extension);
    }
}
