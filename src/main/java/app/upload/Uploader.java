package app.upload;

import java.io.IOException;
import java.io.InputStream;

public class Uploader {

    /** What an upload reads from: a named stream of bytes. */
    public interface UploadSource {
        String getName();

        InputStream openStream() throws IOException;
    }
}
