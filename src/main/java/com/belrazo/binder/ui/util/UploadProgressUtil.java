package com.belrazo.binder.ui.util;

import java.util.List;

import app.flow2.FileResource;

/** Uploads show a progress view only when they carry at least 1 MB in all. */
public class UploadProgressUtil {
    private static final long THRESHOLD = 1024 * 1024;

    public static boolean shouldShowProgressForSizes(long[] sizes) {
        long total = 0;
        for (long size : sizes) {
            total += Math.max(size, 0);
        }
        return total >= THRESHOLD;
    }

    public static boolean shouldShowProgress(List<FileResource> files) {
        long[] sizes = new long[files.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = files.get(i).getSize();
        }
        return shouldShowProgressForSizes(sizes);
    }
}
