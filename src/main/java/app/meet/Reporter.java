package app.meet;

/**
 * Sink for numbered errors and for events typed by a string.
 */
public interface Reporter {
    default void reportError(int number, String errorStr) {
        onFailed(number, errorStr);
    }

    /** A public-url answer reports its three addresses here (view, picture, download). */
    default void reportEvent(String type, String event, String details) {
        onUrlsReady(type, event, details);
    }

    /** A file's public addresses are ready (view page, picture, download). */
    default void onUrlsReady(String viewUrl, String pictureUrl, String downloadUrl) {
    }

    default void onFailed(int code, String message) {
    }
}
