package com.belrazo.binder.ui.util;

import app.flow2.FileInfo;
import app.util.DateTimeUtils;
import com.belrazo.binder.ui.chat.ChatController;

import java.io.File;
import java.util.List;

/** Local files: emptying a folder, telling picked files that are on the device. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes everything inside dir (the folder itself stays). */
    public static void clearDirectory(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) clearDirectory(child);
            child.delete();
        }
    }

    /** A size limit as shown to the user ("10 MB"); 0 is no limit. */
    public static String formatLimit(long limit) {
        return DateTimeUtils.formatFileSize(limit, false, false);
    }

    /** Whether any of the picked files is a file on the device. */
    public static boolean hasLocalFiles(List<? extends ChatController> files) {
        if (files == null) return false;
        for (ChatController file : files) {
            if (file.getPath() != null && new File(file.getPath()).isFile()) return true;
        }
        return false;
    }

    /** Names a readable local file, or a content/web uri. */
    public static boolean isValidFile(FileInfo info) {
        if (info == null) return false;
        if (info.getUri() != null) return true;
        String path = info.getPath();
        return path != null && !path.isEmpty() && new File(path).canRead();
    }
}
