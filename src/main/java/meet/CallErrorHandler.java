package meet;

/** Told when a call started from a chat fails (code and message), instead of the default error. */
public interface CallErrorHandler {
    void onCallError(int code, String error);
}
