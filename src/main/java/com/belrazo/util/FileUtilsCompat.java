package com.belrazo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy and write helpers.
 */
public final class FileUtilsCompat {
    private FileUtilsCompat() {
    }

    public static void copyFile(File src, File dest) throws IOException {
        copyFile(src, dest, true);
    }

    /**
     * Copies src to dest, making dest's folder when needed. With preserveDate the copy keeps the
     * source's modification time.
     */
    public static void copyFile(File src, File dest, boolean preserveDate) throws IOException {
        if (!src.isFile()) {
            throw new IOException("Source '" + src + "' is not a file");
        }
        if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
            throw new IOException("Source '" + src + "' and destination are the same");
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder '" + parent + "'");
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            IOUtilsCompat.copy(in, out);
        }
        if (src.length() != dest.length()) {
            throw new IOException("Failed to copy all of '" + src + "' to '" + dest + "'");
        }
        if (preserveDate) {
            dest.setLastModified(src.lastModified());
        }
    }

    public static void write(File file, CharSequence text, String encoding) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(String.valueOf(text).getBytes(encoding));
        }
    }
}
