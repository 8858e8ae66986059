package util;

import java.io.File;
import java.util.List;

import app.util.UserCapUtil;
import data.LocalFileInfo;

/**
 * The org's file rules for uploads: the allowed file types (none configured: all allowed) and the
 * body-size / cloud limits of UserCapUtil, which itself posts the limit event to show.
 */
public final class FileRestrictions {

    private FileRestrictions() {
    }

    public static boolean isExtensionAllowed(String extension) {
        List<String> allowed = UserCapUtil.getAllowedFileTypes();
        if (allowed == null || allowed.isEmpty()) {
            return true;
        }
        for (String type : allowed) {
            if (type != null && type.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean areExtensionsAllowed(List<String> extensions) {
        for (String extension : extensions) {
            if (!isExtensionAllowed(extension)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSizeOverLimit(long size) {
        return UserCapUtil.checkBodySizeLimit(size);
    }

    public static boolean isFileOverSizeLimit(String path) {
        return isSizeOverLimit(new File(path).length());
    }

    /** The batch is over when any one file is. */
    public static boolean isOverSizeLimit(List<LocalFileInfo> files) {
        for (LocalFileInfo file : files) {
            if (isSizeOverLimit(file.getSize())) {
                return true;
            }
        }
        return false;
    }
}
