package app.meet;

/**
 * Sink for numbered errors and for events typed by a string.
 */
public interface Reporter {
    void reportError(int number, String errorStr);
    void reportEvent(String type, String event, String details);
}
