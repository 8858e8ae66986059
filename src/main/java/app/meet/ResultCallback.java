package app.meet;

/**
 * Requests report through onSuccess with a value, or through onError3 with a code and message.
 */
public interface ResultCallback<T> {
    void onSuccess(T t);
    void onError3(int errorCode, String message);
}
