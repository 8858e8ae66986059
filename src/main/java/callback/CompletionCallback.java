package callback;

/** Told when a step of the host app completes with its result, or fails. */
public interface CompletionCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMsg);
}
