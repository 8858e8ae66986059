package app.callback;

/** Told once when a piece of work ends: its result, or the error that stopped it (null when none). */
public interface CompletionHandler<T> {
    void onComplete(T result, Throwable error);
}
