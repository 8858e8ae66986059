package sdk;

import app.model.BinderFile;
import external.ExternalFileHandler;

/** Hooks the host app of the SDK registers: file events and opening files kept outside the app. */
public final class SdkCallbacks {

    /** Told when a file of a binder was uploaded or copied through the SDK. */
    public interface FileEventListener {
        void onFileEvent(String event, BinderFile file);
    }

    private static FileEventListener fileEventListener;
    private static ExternalFileHandler externalFileHandler;

    private SdkCallbacks() {
    }

    public static FileEventListener getFileEventListener() {
        return fileEventListener;
    }

    public static void setFileEventListener(FileEventListener listener) {
        fileEventListener = listener;
    }

    public static ExternalFileHandler getExternalFileHandler() {
        return externalFileHandler;
    }

    public static void setExternalFileHandler(ExternalFileHandler handler) {
        externalFileHandler = handler;
    }
}
