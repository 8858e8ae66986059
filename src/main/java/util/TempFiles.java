package util;

import java.io.File;

import app.core.AppContext;

/** Files in the app's cache folder for one-off content (a photo just taken ...). */
public final class TempFiles {
    private TempFiles() {
    }

    /** The cache file of that name (not created; a previous one may still be there). */
    public static File createTempFile(String name) {
        File dir = AppContext.getContext() != null ? AppContext.getContext().getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(dir, name);
    }
}
