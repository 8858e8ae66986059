package app.upload;

public class Uploader {

    /** What an upload reads from: a named stream of bytes. */
    public interface UploadSource {
        String getName();

        java.io.InputStream openStream() throws java.io.IOException;
    }
}
