package com.belrazo.binder.ui.util;

import java.util.List;

import data.LocalFileInfo;

/** Whether an upload is large enough to warn the user that it will take a while (not a limit). */
public final class FileLimitChecker {

    /** Files of 100 MB or more get the warning. */
    static final long WARN_SIZE = 100L * 1024 * 1024;

    private FileLimitChecker() {
    }

    public static boolean shouldWarnSizes(long[] sizes) {
        for (long size : sizes) {
            if (size >= WARN_SIZE) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldWarnFiles(List<LocalFileInfo> files) {
        long[] sizes = new long[files.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = files.get(i).getSize();
        }
        return shouldWarnSizes(sizes);
    }
}
