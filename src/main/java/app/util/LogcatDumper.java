package app.util;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to dump from logcat the Android logs
 */
public class LogcatDumper {

    /**
     * Attempt to write logcat output to a file.
     *
     * @param output will contain the logs
     * @throws IOException
     */
    public static void dumpLogcat(File output) throws IOException {
        // Overwrites any existing file. copyLogcat closes the stream.
        FileOutputStream fOut = new FileOutputStream(output, false);
        copyLogcat(fOut);
    }

    private static void copyLogcat(OutputStream output) throws IOException {
        byte[] buf = new byte[2048];
        InputStream is = null;
        Process p = null;
        try {
            // -d dumps the buffer and exits, which ends the read loop. *:D keeps debug level and
            // above for every tag.
            p = Runtime.getRuntime().exec("logcat -d -v time *:D");
            is = p.getInputStream();
            int len;
            while ((len = is.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            output.flush();
        } finally {
            IOUtilsCompat.closeQuietly(is);
            if (p != null) {
                p.destroy();
            }
            // Closes the caller's stream too, even on failure.
            IOUtilsCompat.closeQuietly(output);
        }
    }
}
