package com.belrazo.binder.ui.util;

import java.io.File;

/** Sizes of local files. */
public final class FileSizeHelper {

    private FileSizeHelper() {
    }

    /** The size in bytes of the file at path; 0 when it doesn't exist. */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }
}
