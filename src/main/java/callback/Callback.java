package callback;

/**
 * Told of the outcome of an action that the app runs for a host: onSuccess with the value,
 * onError with the service's code and message. A host that takes over an action (joining or
 * starting a meeting) is given it through invoke.
 */
public interface Callback<T> {

    void onSuccess(T result);

    default void onError(int errorCode, String message) {
    }

    /** The host is handed an action to run itself; by default that counts as done. */
    default void invoke(Object sender, Object action) {
        onSuccess(null);
    }
}
